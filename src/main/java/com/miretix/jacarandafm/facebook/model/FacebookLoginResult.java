/*
 * Holds the outcome of a Facebook login attempt: a Success, Cancelled or Failed status, plus the
 * SDK LoginResult when the two-argument constructor was used. Otherwise getLoginResult returns
 * null.
 */
package com.miretix.jacarandafm.facebook.model;

import com.facebook.login.LoginResult;

public class FacebookLoginResult {
    private Result result;
    private LoginResult loginResult;

    public FacebookLoginResult(Result result) {
        this.result = result;
    }

    public FacebookLoginResult(Result result, LoginResult loginResult) {
        this(result);
        this.loginResult = loginResult;
    }

    public LoginResult getLoginResult() {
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
