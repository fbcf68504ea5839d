// Stand-in for play-services-auth's GoogleSignInOptions: the sign-in stand-in always answers with the e-mail
// and profile of its account, so the options carry nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        /**
         * Every request is ignored, so the built options carry no scopes.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
