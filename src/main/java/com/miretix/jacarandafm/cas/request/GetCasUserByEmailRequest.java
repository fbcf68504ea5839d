/*
 * Looks up a CAS user by sending a request through AsyncHttp.executeAsync to the users endpoint,
 * with the email as the last segment and the CAS headers. Results map onto
 * GetCasUserByEmailCallback. A parsed body gives onSuccessful with the user, an empty body gives
 * onSuccessful with null, and a 404 gives onDoesNotExist. Network errors, other codes and
 * unparseable bodies give onFailed with the email.
 */
package com.miretix.jacarandafm.cas.request;

import android.text.TextUtils;

import com.miretix.jacarandafm.cas.callback.GetCasUserByEmailCallback;
import com.miretix.jacarandafm.cas.model.GetCasUserResponse;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

import java.net.HttpURLConnection;

public class GetCasUserByEmailRequest extends CasUserRequest {
    public static final String TAG = "GetCasUserByEmailRequest";

    @SuppressWarnings("unused")
    public GetCasUserByEmailRequest() {
        super();
    }

    public void performRequestAsync(final String email, final GetCasUserByEmailCallback callback) {
        // The email becomes the path segment that follows api, v1 and users.
        this.addPathSegments(email);
        final HttpUrl httpUrl = this.buildUrl();
        AsyncHttp.executeAsync(httpUrl, this.getHeaders(), new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int statusCode, String responseJson) {
                LogUtil.d(TAG, "GetCasUserByEmailRequest completed. code=[%d] url=[%s] json=[%s]", statusCode, httpUrl, responseJson);
                // An empty body counts as success with a null user, which is separate from the
                // onDoesNotExist case.
                if (TextUtils.isEmpty(responseJson)) {
                    LogUtil.d(TAG, "Json is null for the GetCasUserByEmailRequest response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);
                }
                else {
                    GetCasUserResponse casUser = GetCasUserResponse.deserializeFromJson(responseJson);
                    if (casUser != null) {
                        callback.onSuccessful(casUser);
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
                LogUtil.d(TAG, "GetCasUserByEmailRequest returned an http code of %d.", statusCode);
                // Only 404 is treated as a missing user; a 500, for example, lands in onFailed
                // with the email.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    LogUtil.d(TAG, "Code of %d means that the user does not exist. Calling onDoesNotExist().", statusCode);
                    callback.onDoesNotExist(email);
                }
                else {
                    callback.onFailed(email);
                }
            }
        });
    }

    private void addPathSegments(String email) {
        this.addPathSegment(email);
    }
}
