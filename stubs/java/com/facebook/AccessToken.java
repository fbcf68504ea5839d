// Stand-in for the Facebook SDK's AccessToken (sign-in stand-in): the token of the account the stand-in
// signed in as, valid for 60 days.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken current;

    final String userId;
    private final Date expires;

    public AccessToken(String userId, Date expires) {
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }
}
