/*
 * Ends a CAS session by sending a DELETE to the sessions endpoint with the email as the last path
 * segment, using the CAS headers. Every outcome passes back the email that was given. An empty
 * body or one that parses as a CasUser is a success. Network errors, non-success codes and
 * unparseable bodies are failures.
 */
package com.miretix.jacarandafm.cas.request;

import android.text.TextUtils;

import com.miretix.jacarandafm.cas.callback.DeleteCasSessionCallback;
import com.miretix.jacarandafm.cas.model.CasUser;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

public class DeleteCasSessionRequest extends CasSessionRequest {
    public static final String TAG = "DeleteCasSessionRequest";

    public DeleteCasSessionRequest() {
        super();
    }

    public void performRequestAsync(final String email, final DeleteCasSessionCallback callback) {
        // The email becomes the path segment that follows api, v1 and sessions.
        this.addPathSegments(email);
        final HttpUrl httpUrl = this.buildUrl();
        AsyncHttp.executeAsyncDelete(httpUrl, this.getHeaders(), new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int statusCode, String responseJson) {
                LogUtil.d(TAG, "DeleteCasSessionRequest completed. code=[%d] url=[%s] json=[%s]", statusCode, httpUrl, responseJson);
                if (TextUtils.isEmpty(responseJson)) {
                    LogUtil.d(TAG, "Json is null for the DeleteCasSessionRequest response.");
                    callback.onSuccessful(email);
                }
                else {
                    // The parsed user only serves as a validity check; the callback receives the
                    // email, not the user.
                    CasUser casUser = CasUser.deserializeFromJson(responseJson);
                    if (casUser != null) {
                        callback.onSuccessful(email);
                    }
                    else {
                        callback.onFailed(email);
                    }
                }
            }

            @Override
            public void onFailed() {
                callback.onFailed(email);
            }

            @Override
            public void onFailed(int statusCode, String responseJson) {
                LogUtil.d(TAG, "DeleteCasSessionRequest returned an http code of %d.", statusCode);
                callback.onFailed(email);
            }
        });
    }

    private void addPathSegments(String email) {
        this.addPathSegment(email);
    }
}
