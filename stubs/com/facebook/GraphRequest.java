/*
 * Stand-in for Facebook Login (facebook-login): sign-in is not rebuilt here. Only the members the app
 * calls; a login completes only with the user that the result Intent handed back to the activity
 * carries (extras user_id, name, email).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** The "me" request answers with the fields of the user the login handed back. */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, this makes no network call and returns no task. It answers on the main
     * looper from the token alone.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    String fields = "," + parameters.getString("fields", "id") + ",";
                    me.put("id", accessToken.getUserId());
                    if (fields.contains(",name,") && accessToken.name != null) {
                        me.put("name", accessToken.name);
                    }
                    if (fields.contains(",email,") && accessToken.email != null) {
                        me.put("email", accessToken.email);
                    }
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(new FacebookException(e.getMessage())));
                    return;
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
