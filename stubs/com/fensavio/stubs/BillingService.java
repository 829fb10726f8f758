/*
 * Stand-in for the store's billing service (com.android.vending.billing.IInAppBillingService, version 3,
 * bound by the action com.android.vending.billing.InAppBillingService.BIND in the package
 * com.android.vending), which the host lacks. It answers unpaid: the user owns nothing and a purchase
 * flow ends cancelled, unless a test's own call recordPurchase(sku) says that the user pays for sku in
 * its next purchase flow; that purchase is then owned (listed, signed with this stand-in's key, whose
 * public half publicKeyBase64() gives) until it is consumed. The purchase screen is the host's part:
 * it calls finishPurchaseFlow(data) and hands the result to the activity that started the flow.
 * Product listings (getSkuDetails) are the store's, listed whether or not the user pays: each asked sku of
 * the app's products in products.json beside this file, with the fields the billing library reads.
 */
package com.fensavio.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keyPair;
    private final Set<String> paid = new HashSet<>();
    /** Owned purchases by token: the purchase JSON, its item type. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    /** The purchase flow handed out last and not finished: sku, item type, developer payload. */
    private String[] pending;

    public BillingService(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key that verifies this stand-in's purchase signatures (X.509, base64). */
    public String publicKeyBase64() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The user pays for sku in the next purchase flow of it. */
    public synchronized void recordPurchase(String sku) {
        paid.add(sku);
    }

    public synchronized boolean owns(String sku) {
        for (String[] purchase : owned.values()) {
            if (sku.equals(productId(purchase[0]))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a purchase flow waits for its screen to end. */
    public synchronized boolean hasPendingPurchaseFlow() {
        return pending != null;
    }

    /**
     * Ends the waiting purchase flow as its screen does: paid (the purchase in data, Activity.RESULT_OK)
     * when the user pays for its sku, otherwise cancelled (Activity.RESULT_CANCELED). Returns the result code.
     */
    public synchronized int finishPurchaseFlow(Intent data) {
        String[] buy = pending;
        pending = null;
        if (buy == null || !paid.remove(buy[0])) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", buy[0])
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", buy[2])
                    .put("purchaseToken", token)
                    .toString();
            owned.put(token, new String[]{json, buy[1]});
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", sign(json));
            return Activity.RESULT_OK;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String productId(String json) {
        try {
            return new JSONObject(json).getString("productId");
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try (InputStream in = BillingService.class.getResourceAsStream("products.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (type.equals(product.getString("type")) && asked.contains(product.getString("productId"))) {
                    details.add(product.toString());
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owns(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        pending = new String[]{sku, type, developerPayload == null ? "" : developerPayload};
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(BILLING_PACKAGE).putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * continuationToken is ignored and every owned purchase comes in one answer, while the store
     * pages long lists through INAPP_CONTINUATION_TOKEN.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[1].equals(type)) {
                skus.add(productId(purchase[0]));
                data.add(purchase[0]);
                signatures.add(sign(purchase[0]));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = owned.get(purchaseToken);
        if (purchase == null || !"inapp".equals(purchase[1])) {
            return RESULT_ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return RESULT_OK;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    /**
     * oldSkus is ignored, so this starts a plain purchase of newSku; the store's call upgrades or
     * downgrades from the old subscriptions.
     */
    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    /**
     * extraParams is ignored, so options the store reads from it have no effect here.
     */
    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    /**
     * Gives only purchases still owned; the store's history also lists consumed, cancelled and
     * expired ones.
     */
    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }
}
