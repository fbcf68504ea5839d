/*
 * Holds the outcome of a Google login attempt: a Success, Cancelled or Failed status and, when the
 * two-argument constructor was used, the GoogleSignInResult it came from. Otherwise getLoginResult
 * returns null.
 */
package com.miretix.jacarandafm.google.model;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class GoogleLoginResult {
    private Result result;
    private GoogleSignInResult loginResult;

    public GoogleLoginResult(Result result) {
        this.result = result;
    }

    public GoogleLoginResult(Result result, GoogleSignInResult loginResult) {
        this(result);
        this.loginResult = loginResult;
    }

    public GoogleSignInResult getLoginResult() {
        return loginResult;
    }

    public Result getResult() {
        return result;
    }

    public enum Result {
        Success,
        Cancelled,
        Failed
    }
}
