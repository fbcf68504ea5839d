// Stand-in for play-services-auth's Google sign-in screen: signs in at once as the account in the system
// properties stub.account.email, stub.account.firstName, stub.account.lastName and stub.account.photoUrl,
// or cancels or fails when stub.google.signin is "cancel" or "fail", and finishes with that result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

public class SignInHubActivity extends Activity {

    static final String EXTRA_STATUS = "status";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_GIVEN_NAME = "givenName";
    static final String EXTRA_FAMILY_NAME = "familyName";
    static final String EXTRA_PHOTO_URL = "photoUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String outcome = System.getProperty("stub.google.signin", "ok");
        Intent data = new Intent();
        if (outcome.equals("cancel")) {
            data.putExtra(EXTRA_STATUS, Status.RESULT_CANCELED.getStatusCode());
            setResult(RESULT_CANCELED, data);
        } else if (outcome.equals("fail")) {
            data.putExtra(EXTRA_STATUS, Status.RESULT_INTERNAL_ERROR.getStatusCode());
            setResult(RESULT_CANCELED, data);
        } else {
            data.putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS.getStatusCode())
                    .putExtra(EXTRA_EMAIL, System.getProperty("stub.account.email", "listener@mail.example"))
                    .putExtra(EXTRA_GIVEN_NAME, System.getProperty("stub.account.firstName", "Sam"))
                    .putExtra(EXTRA_FAMILY_NAME, System.getProperty("stub.account.lastName", "Listener"))
                    .putExtra(EXTRA_PHOTO_URL, System.getProperty("stub.account.photoUrl"));
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
