// Stand-in for play-services-auth's GoogleSignInApi: the sign-in intent opens the stand-in sign-in screen
// (SignInHubActivity), whose result is read back here into a GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    /** A screen closed without an answer (no data) counts as cancelled. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, Status.RESULT_CANCELED);
        }
        Status status = new Status(data.getIntExtra(SignInHubActivity.EXTRA_STATUS, Status.RESULT_CANCELED.getStatusCode()));
        if (!status.isSuccess()) {
            return new GoogleSignInResult(null, status);
        }
        String photoUrl = data.getStringExtra(SignInHubActivity.EXTRA_PHOTO_URL);
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_EMAIL),
                data.getStringExtra(SignInHubActivity.EXTRA_GIVEN_NAME), data.getStringExtra(SignInHubActivity.EXTRA_FAMILY_NAME),
                photoUrl == null ? null : Uri.parse(photoUrl)), status);
    }

    /** The stand-in keeps no signed-in account between sign-ins, so signing out always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
