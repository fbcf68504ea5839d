// Stand-in for the Facebook SDK's sign-in screen: signs in at once as the account in the system properties
// stub.account.email, stub.account.firstName and stub.account.lastName, or cancels or fails when
// stub.facebook.login is "cancel" or "fail", and finishes with that result for LoginManager.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_FIRST_NAME = "firstName";
    public static final String EXTRA_LAST_NAME = "lastName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String outcome = System.getProperty("stub.facebook.login", "ok");
        if (outcome.equals("cancel")) {
            setResult(RESULT_CANCELED);
        } else if (outcome.equals("fail")) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "Facebook sign-in failed"));
        } else {
            String email = System.getProperty("stub.account.email", "listener@mail.example");
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_USER_ID, String.valueOf(Math.abs((long) email.hashCode())))
                    .putExtra(EXTRA_FIRST_NAME, System.getProperty("stub.account.firstName", "Sam"))
                    .putExtra(EXTRA_LAST_NAME, System.getProperty("stub.account.lastName", "Listener")));
        }
        finish();
    }
}
