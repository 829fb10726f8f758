/*
 * Stand-in for the app's backend server (http://service.company.example:8080/humon/, UserClient.SERVER_URL,
 * setting -Dserver.url): a small account store on 127.0.0.1 that keeps users and their imported songs in
 * memory and answers the account requests (join, login, temporary password, password and e-mail change,
 * bought items, song import, purchases: the payload of a purchase (pl.do), receipts of bought items
 * (iap/buyItem.json, iap/buySubsPackItem.json, iap/buySubsItem.json; a receipt is taken when it names the
 * product, is purchased (state 0), carries the payload issued for it and its order is no one else's),
 * whether a receipt is held (checkReceiptExist.do), the album list) with the result codes the app reads: RESP_000 ok, RESP_003 not found,
 * RESP_005 wrong password or an account made with Google/Facebook, RESP_006 deleted, RESP_007 e-mail
 * already used. Mail it would send (the temporary password) is kept in sentMails.
 */
package com.fensavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {

    public static class User {
        public int uid;
        public String loginId;
        public String email;
        public String pw;
        public String userName;
        public int signUpType;
        public boolean deleted;
        public final List<JSONObject> songs = new ArrayList<>();
        /** Bought items: product_id, product_type (1 a function, 2 a genre, 3 a MIDI pack), value. */
        public final JSONArray buyItems = new JSONArray();
        /** Payload issued for each product's purchase. */
        public final Map<String, String> payloads = new HashMap<>();
    }

    /** Order ids of the receipts taken, and whose they are. */
    private final Map<String, Integer> orders = new HashMap<>();

    private final HttpServer server;
    private final List<User> users = new ArrayList<>();
    /** Each mail sent: to, then body. */
    public final List<String[]> sentMails = new ArrayList<>();
    private int nextUid = 1000;
    private int nextSid = 1;
    private final SecureRandom random = new SecureRandom();

    /** Answers at http://127.0.0.1:port/ (port 0: any free port). */
    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            JSONObject resp;
            try {
                Map<String, String> params = readParams(exchange);
                synchronized (this) {
                    resp = answer(name, params);
                }
            } catch (JSONException e) {
                resp = null;
            }
            if (resp == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = resp.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User findByEmail(String email) {
        for (User user : users) {
            if (email != null && !email.isEmpty() && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User findByLoginId(String loginId) {
        for (User user : users) {
            if (loginId != null && loginId.equals(user.loginId)) {
                return user;
            }
        }
        return null;
    }

    private User findByUid(int uid) {
        for (User user : users) {
            if (user.uid == uid) {
                return user;
            }
        }
        return null;
    }

    /** Marks the account deleted, as the backend's account deletion does. */
    public synchronized boolean deleteAccount(String email) {
        User user = findByEmail(email);
        if (user == null) {
            return false;
        }
        user.deleted = true;
        return true;
    }

    private JSONObject answer(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "join.do": {
                String email = p.get("email");
                int signUpType = toInt(p.get("sign_up_type"));
                if (findByEmail(email) != null || findByLoginId(p.get("login_id")) != null) {
                    User existing = findByEmail(email) != null ? findByEmail(email) : findByLoginId(p.get("login_id"));
                    return userAnswer(existing.deleted ? "RESP_006" : "RESP_007", existing);
                }
                User user = new User();
                user.uid = nextUid++;
                user.loginId = p.get("login_id");
                user.email = email;
                user.pw = p.get("pw");
                user.userName = p.get("user_name");
                user.signUpType = signUpType;
                users.add(user);
                return userAnswer("RESP_000", user);
            }
            case "login.do": {
                int signUpType = toInt(p.get("sign_up_type"));
                User user = signUpType == 0 ? findByEmail(p.get("login_id")) : findByLoginId(p.get("login_id"));
                if (user == null) {
                    return result("RESP_003");
                }
                if (user.deleted) {
                    return userAnswer("RESP_006", user);
                }
                if (user.signUpType != signUpType || !user.pw.equals(p.get("pw"))) {
                    JSONObject resp = result("RESP_005");
                    resp.put("sign_up_type", user.signUpType);
                    return resp;
                }
                return userAnswer("RESP_000", user);
            }
            case "loginAdmin.do": {
                User user = findByUid(toInt(p.get("uid")));
                return user == null ? result("RESP_003") : userAnswer(user.deleted ? "RESP_006" : "RESP_000", user);
            }
            case "emailTempPw.do": {
                User user = findByEmail(p.get("email"));
                if (user == null || user.deleted || user.signUpType != 0) {
                    return result("RESP_003");
                }
                StringBuilder tempPw = new StringBuilder();
                String chars = "abcdefghijkmnpqrstuvwxyz23456789";
                for (int i = 0; i < 8; i++) {
                    tempPw.append(chars.charAt(random.nextInt(chars.length())));
                }
                user.pw = tempPw.toString();
                sentMails.add(new String[]{user.email, "Your temporary password: " + user.pw});
                return result("RESP_000");
            }
            case "pkv.do": {
                User user = findByUid(toInt(p.get("uid")));
                if (user == null || user.deleted || !user.pw.equals(p.get("pw"))) {
                    return result("RESP_005");
                }
                JSONObject resp = result("RESP_000");
                resp.put("buy_items", user.buyItems);
                return resp;
            }
            case "updateUserPw.do": {
                User user = findByUid(toInt(p.get("uid")));
                if (user == null || user.deleted) {
                    return result("RESP_003");
                }
                if (!user.pw.equals(p.get("pw"))) {
                    return result("RESP_005");
                }
                user.pw = p.get("new_pw");
                return result("RESP_000");
            }
            case "updateUserEmail.do": {
                User user = findByUid(toInt(p.get("uid")));
                if (user == null || user.deleted) {
                    return result("RESP_003");
                }
                User other = findByEmail(p.get("new_email"));
                if (other != null && other != user) {
                    return result("RESP_007");
                }
                if (user.signUpType == 0) {
                    user.loginId = p.get("new_email");
                }
                user.email = p.get("new_email");
                return result("RESP_000");
            }
            case "insImportSongs.do": {
                User user = findByUid(toInt(p.get("uid")));
                if (user == null || user.deleted) {
                    return result("RESP_003");
                }
                JSONObject song = new JSONObject(p.get("song"));
                int sid = nextSid++;
                song.put("sid", sid);
                user.songs.add(song);
                JSONObject resp = result("RESP_000");
                resp.put("sid", sid);
                return resp;
            }
            case "pl.do": {
                User user = findByUid(toInt(p.get("uid")));
                if (user == null || user.deleted || user.pw == null || !user.pw.equals(p.get("pw"))) {
                    return result("RESP_005");
                }
                String payload = Long.toHexString(random.nextLong());
                user.payloads.put(p.get("product_id"), payload);
                return result("RESP_000").put("payload", payload);
            }
            case "buyItem.json":
            case "buySubsPackItem.json":
            case "buySubsItem.json": {
                User user = findByUid(toInt(p.get("uid")));
                if (user == null || user.deleted) {
                    return result("RESP_003");
                }
                String productId = p.get("product_id");
                JSONObject receipt = new JSONObject(p.get("receipt"));
                String orderId = receipt.optString("orderId");
                Integer owner = orders.get(orderId);
                String issued = user.payloads.get(productId);
                if (!receipt.optString("productId").equals(productId) || receipt.optInt("purchaseState", -1) != 0
                        || (owner != null && owner != user.uid)
                        || (issued != null && !receipt.optString("developerPayload").endsWith(issued))) {
                    return result("RESP_009");
                }
                orders.put(orderId, user.uid);
                boolean held = false;
                for (int i = 0; i < user.buyItems.length(); i++) {
                    if (productId.equals(user.buyItems.getJSONObject(i).getString("product_id"))) {
                        held = true;
                    }
                }
                if (!held) {
                    int type = productId.startsWith("function_") ? 1 : productId.startsWith("pack_midi") ? 3 : 2;
                    user.buyItems.put(new JSONObject().put("product_id", productId).put("product_type", type).put("value", 1));
                }
                return result("RESP_000").put("buy_items", user.buyItems);
            }
            case "checkReceiptExist.do": {
                Integer owner = orders.get(p.get("order_id"));
                return result("RESP_000").put("exist", owner != null && owner == toInt(p.get("uid")));
            }
            case "albumList.do": {
                User user = findByUid(toInt(p.get("uid")));
                return user == null ? result("RESP_003") : result("RESP_000");
            }
            default:
                return null;
        }
    }

    private static JSONObject result(String code) throws JSONException {
        return new JSONObject().put("result", code);
    }

    private static JSONObject userAnswer(String code, User user) throws JSONException {
        return result(code).put("uid", user.uid).put("login_id", user.loginId).put("email", user.email)
                .put("pw", user.pw).put("user_name", user.userName).put("sign_up_type", user.signUpType)
                .put("buy_items", user.buyItems);
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String part : ((query != null ? query + "&" : "") + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
