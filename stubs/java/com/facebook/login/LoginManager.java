// Stand-in for the Facebook SDK's LoginManager (Facebook's sign-in service is not here). Signing in opens the
// stand-in sign-in screen (FacebookActivity) for a result; its result, handed to the CallbackManager, makes
// the signed-in account's token current, reports success, cancel or error to the registered callback, and
// then loads the account's Profile, as the SDK does after a login.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    /** The request code of the sign-in screen, as the SDK's (0xface). */
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> finishLogin(resultCode, data, callback));
    }

    /**
     * The permissions argument is ignored here, unlike the SDK, which requests those permissions
     * at sign-in.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    private static void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
        AccessToken.setCurrentAccessToken(token);
        Profile profile = new Profile(data.getStringExtra(FacebookActivity.EXTRA_FIRST_NAME), data.getStringExtra(FacebookActivity.EXTRA_LAST_NAME));
        new Handler(Looper.getMainLooper()).post(() -> Profile.setCurrentProfile(profile));
        callback.onSuccess(new LoginResult(token));
    }
}
