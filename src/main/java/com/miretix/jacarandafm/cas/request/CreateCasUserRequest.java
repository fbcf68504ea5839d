/*
 * Creates a CAS user by POSTing the email, first name and last name as form fields to the users
 * endpoint, with format=json in the query. The asynchronous completion is mapped onto
 * CreateCasUserCallback. A parsed or empty body gives onSuccessful, and a 409 gives
 * onAlreadyExists with the existing user's details. Network errors, other codes and unparseable
 * bodies give onFailed. This class does not call onAborted.
 */
package com.miretix.jacarandafm.cas.request;

import android.text.TextUtils;

import com.miretix.jacarandafm.cas.callback.CreateCasUserCallback;
import com.miretix.jacarandafm.cas.model.CasUser;
import com.miretix.jacarandafm.cas.model.GetCasUserResponse;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

import java.util.HashMap;
import java.util.Map;

public class CreateCasUserRequest extends CasUserRequest {
    public static final String TAG = "CreateCasUserRequest";

    private static final String QUERY_PARAMETER_FORMAT_KEY = "format";
    private static final String QUERY_PARAMETER_FORMAT_VALUE_JSON = "json";

    private static final String FORM_KEY_CREATE_CAS_USER_EMAIL = "email";
    private static final String FORM_KEY_CREATE_CAS_USER_FIRST_NAME = "first_name";
    private static final String FORM_KEY_CREATE_CAS_USER_LAST_NAME = "last_name";

    /**
     * HTTP 409 Conflict; its response body is read as the already existing user.
     */
    private static final int HTTP_CODE_CAS_USER_EXISTS = 409;

    public CreateCasUserRequest() {
        super();

        // Added in the constructor, so the URL built from this instance carries format=json.
        this.addQueryParameters();
    }

    public void performRequestAsync(String email, String firstName, String lastName, final CreateCasUserCallback callback) {
        Map<String, String> formParameters = buildFormParameters(email, firstName, lastName);
        // Built once and captured by the anonymous callback, so the URL can be logged on
        // completion.
        final HttpUrl httpUrl = this.buildUrl();
        AsyncHttp.executeAsyncPost(httpUrl, formParameters, this.getHeaders(), new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int statusCode, String responseJson) {
                LogUtil.d(TAG, "CreateCasUserRequest completed. code=[%d] url=[%s] json=[%s]", statusCode, httpUrl, responseJson);
                // An empty or null body still counts as success, so implementations of
                // onSuccessful must accept a null user.
                if (TextUtils.isEmpty(responseJson)) {
                    LogUtil.d(TAG, "Json is null for the CreateCasUserRequest response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);
                }
                else {
                    CasUser casUser = CasUser.deserializeFromJson(responseJson);
                    if (casUser != null) {
                        callback.onSuccessful(casUser);
                    }
                    else {
                        // A non-empty body that fails to parse is reported as a failure, not a
                        // success.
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
                LogUtil.d(TAG, "CreateCasUserRequest returned an http code of %d.", statusCode);
                // For example, a 409 with a user JSON body calls onAlreadyExists with the parsed
                // record, while a 400 or 500 goes to onFailed.
                if (statusCode == HTTP_CODE_CAS_USER_EXISTS) {
                    LogUtil.d(TAG, "Code of %d means that the user already exists. Calling onAlreadyExists().", statusCode);
                    // Parsing may yield null, and that null is passed straight to onAlreadyExists.
                    GetCasUserResponse existingUser = GetCasUserResponse.deserializeFromJson(responseJson);
                    callback.onAlreadyExists(existingUser);
                }
                else {
                    callback.onFailed();
                }
            }
        });
    }

    private Map<String, String> buildFormParameters(String email, String firstName, String lastName) {
        // The keys are the form field names sent to the server, and the values are put in as
        // given, even when null.
        Map<String, String> formParameters = new HashMap<>();
        formParameters.put(FORM_KEY_CREATE_CAS_USER_EMAIL, email);
        formParameters.put(FORM_KEY_CREATE_CAS_USER_FIRST_NAME, firstName);
        formParameters.put(FORM_KEY_CREATE_CAS_USER_LAST_NAME, lastName);
        return formParameters;
    }

    private void addQueryParameters() {
        this.addQueryParameter(QUERY_PARAMETER_FORMAT_KEY, QUERY_PARAMETER_FORMAT_VALUE_JSON);
    }
}
