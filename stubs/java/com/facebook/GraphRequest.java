// Stand-in for the Facebook SDK's GraphRequest (Facebook's Graph API is not here): the /me request answers,
// on the main thread, for the account the sign-in stand-in signed in as: its id, and its e-mail (system
// property stub.account.email; an empty one is not shared) when "email" is among the requested fields. A
// token that is not the current one or has expired gets an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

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

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || accessToken.isExpired()) {
                callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Invalid OAuth access token")));
                return;
            }
            try {
                JSONObject me = new JSONObject().put("id", accessToken.userId);
                String email = System.getProperty("stub.account.email", "listener@mail.example");
                if (Arrays.asList(parameters.getString("fields", "").split(",")).contains("email") && !email.isEmpty()) {
                    me.put("email", email);
                }
                callback.onCompleted(me, new GraphResponse(null));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
