/*
 * Starts a CAS session by POSTing the email and a strategy of facebook as form fields to the
 * sessions endpoint. The response is mapped onto StartCasSessionCallback. An empty body gives
 * onSuccessful with null, and a body that parses as a CasUser gives onSuccessful with that user. A
 * parse failure, a network error or any non-success code gives onFailed. This class does not call
 * onAborted.
 */
package com.miretix.jacarandafm.cas.request;

import android.text.TextUtils;

import com.miretix.jacarandafm.cas.callback.StartCasSessionCallback;
import com.miretix.jacarandafm.cas.model.CasUser;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

import java.util.HashMap;
import java.util.Map;

public class StartCasSessionRequest extends CasSessionRequest {
    public static final String TAG = "StartCasSessionRequest";

    private static final String FORM_KEY_START_SESSION_EMAIL = "email";
    private static final String FORM_KEY_START_SESSION_STRATEGY = "strategy";
    /**
     * A fixed value for the strategy field, used for every session started through this class.
     */
    private static final String FORM_VALUE_START_SESSION_FACEBOOK = "facebook";

    public StartCasSessionRequest() {
        super();
    }

    public void performRequestAsync(String email, final StartCasSessionCallback callback) {
        Map<String, String> formParameters = buildFormParameters(email);
        // Unlike CreateCasUserRequest, no format query parameter is added, so the URL is just the
        // sessions endpoint.
        final HttpUrl httpUrl = this.buildUrl();
        AsyncHttp.executeAsyncPost(httpUrl, formParameters, this.getHeaders(), new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int statusCode, String responseJson) {
                LogUtil.d(TAG, "StartCasSessionRequest completed. code=[%d] url=[%s] json=[%s]", statusCode, httpUrl, responseJson);
                if (TextUtils.isEmpty(responseJson)) {
                    LogUtil.d(TAG, "Json is null for the StartCasSessionRequest response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);
                }
                else {
                    CasUser casUser = CasUser.deserializeFromJson(responseJson);
                    if (casUser != null) {
                        callback.onSuccessful(casUser);
                    }
                    else {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }

            @Override
            public void onFailed(int statusCode, String responseJson) {
                // No status code is singled out; the code is logged, then the result is a plain
                // failure.
                LogUtil.d(TAG, "StartCasSessionRequest returned an http code of %d.", statusCode);
                callback.onFailed();
            }
        });
    }

    private Map<String, String> buildFormParameters(String email) {
        Map<String, String> formParameters = new HashMap<>();
        // Two fields are sent: the fixed strategy and the caller's email.
        formParameters.put(FORM_KEY_START_SESSION_STRATEGY, FORM_VALUE_START_SESSION_FACEBOOK);
        formParameters.put(FORM_KEY_START_SESSION_EMAIL, email);
        return formParameters;
    }
}
