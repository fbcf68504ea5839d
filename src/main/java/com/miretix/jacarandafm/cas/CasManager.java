/*
 * A single shared instance holds the CAS id and whether a session is open, in volatile fields that
 * the request callbacks write. Starting runs a chain: get the e-mail and names, wait for the
 * config, look the user up, create the user when the lookup says it does not exist, then start the
 * session. Each step runs only after the previous step's callback succeeds, and any failure ends
 * the chain with false. Ending sends one delete request and, on success, clears both fields.
 */
package com.miretix.jacarandafm.cas;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.Profile;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.asynctasks.WaitForConfigAsyncTask;
import com.miretix.jacarandafm.asynctasks.callback.ConfigIsAvailableCallback;
import com.miretix.jacarandafm.cas.callback.CasActionCompletedCallback;
import com.miretix.jacarandafm.cas.callback.CreateCasUserCallback;
import com.miretix.jacarandafm.cas.callback.DeleteCasSessionCallback;
import com.miretix.jacarandafm.cas.callback.GetCasUserByEmailCallback;
import com.miretix.jacarandafm.cas.callback.StartCasSessionCallback;
import com.miretix.jacarandafm.cas.model.CasUser;
import com.miretix.jacarandafm.cas.model.GetCasUserResponse;
import com.miretix.jacarandafm.cas.request.CreateCasUserRequest;
import com.miretix.jacarandafm.cas.request.DeleteCasSessionRequest;
import com.miretix.jacarandafm.cas.request.GetCasUserByEmailRequest;
import com.miretix.jacarandafm.cas.request.StartCasSessionRequest;
import com.miretix.jacarandafm.facebook.FacebookUtils;
import com.miretix.jacarandafm.facebook.callback.GetFacebookEmailCallback;
import com.miretix.jacarandafm.google.GoogleUtils;
import com.miretix.jacarandafm.util.LogUtil;

/**
 * Keeps the signed-in user's CAS account and session: looks the user up by the e-mail of the Facebook or Google
 * login, creates the user when it does not exist, and starts and ends the session. The requests wait for the
 * config, which holds their token and source id. Each call reports to its callback exactly once.
 */
public class CasManager {
    private static final String TAG = "CasManager";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares the same state.
     */
    private static final CasManager instance = new CasManager();

    /**
     * Set from the lookup or create response before the session request is sent, so it can hold a
     * user id while isSessionStarted is still false; it is 0 after resetSessionState.
     */
    private volatile int casId;
    /**
     * Becomes true only when the start-session request succeeds, and false again only through
     * resetSessionState; start and delete both check it before doing any work.
     */
    private volatile boolean isSessionStarted;

    public static CasManager getInstance() {
        return instance;
    }

    public int getCasId() {
        return casId;
    }

    public boolean getIsSessionStarted() {
        return isSessionStarted;
    }

    /**
     * Called after a successful delete; it clears the local state only and sends no request.
     */
    public void resetSessionState() {
        casId = 0;
        isSessionStarted = false;
    }

    public void startCasSessionAsync(Context context, boolean isFacebookLogin) {
        startCasSessionAsync(context, isFacebookLogin, null);
    }

    /**
     * Starts the CAS session of the user signed in with Facebook (isFacebookLogin) or Google.
     */
    public void startCasSessionAsync(Context context, boolean isFacebookLogin, final CasActionCompletedCallback callback) {
        // A second start while a session is open reports success at once, without a request.
        if (isSessionStarted) {
            LogUtil.d(TAG, "The cas session has already been started. casId=[%d]", casId);
            complete(callback, true);
            return;
        }

        // The Google login's e-mail and names are read from cache synchronously, while the
        // Facebook e-mail needs its own async request.
        if (!isFacebookLogin) {
            lookUpUser(GoogleUtils.getCachedGoogleEmail(), GoogleUtils.getCachedGoogleFirstName(), GoogleUtils.getCachedGoogleLastName(), callback);
            return;
        }

        FacebookUtils.getFacebookEmailAsync(context, new GetFacebookEmailCallback() {
            @Override
            public void onRequestCompleted(String email) {
                // Names come from the Facebook SDK's current profile; with no profile both are
                // null, and only the e-mail is required later.
                Profile profile = Profile.getCurrentProfile();
                lookUpUser(email, profile == null ? null : profile.getFirstName(), profile == null ? null : profile.getLastName(), callback);
            }

            @Override
            public void onRequestFailed() {
                // Without the Facebook e-mail there is nothing to look the user up by, so the
                // chain stops here.
                complete(callback, false);
            }
        });
    }

    /**
     * Ends the session of the user signed in with Facebook (isFacebookLogin) or Google.
     */
    public void deleteCasSessionAsync(Context context, boolean isFacebookLogin, final CasActionCompletedCallback callback) {
        // The e-mail comes from cache, not from a new request; an empty or null value ends the
        // call with false, just like a session that was never started.
        String email = isFacebookLogin ? FacebookUtils.getCachedFacebookEmail(context) : GoogleUtils.getCachedGoogleEmail();
        if (!isSessionStarted || TextUtils.isEmpty(email)) {
            LogUtil.d(TAG, "No cas session to end. isSessionStarted=[%b]", isSessionStarted);
            complete(callback, false);
            return;
        }

        new DeleteCasSessionRequest().performRequestAsync(email, new DeleteCasSessionCallback() {
            @Override
            public void onSuccessful(String email) {
                // State is cleared only on success; an aborted or failed delete leaves the session
                // marked as started, so a later delete still sends its request.
                resetSessionState();
                complete(callback, true);
            }

            @Override
            public void onAborted() {
                complete(callback, false);
            }

            @Override
            public void onFailed(String email) {
                complete(callback, false);
            }
        });
    }

    private void lookUpUser(final String email, final String firstName, final String lastName, final CasActionCompletedCallback callback) {
        // An empty or null e-mail stops here, before waiting for the config, because every CAS
        // request takes the e-mail.
        if (TextUtils.isEmpty(email)) {
            LogUtil.d(TAG, "No e-mail address for the signed-in user. Cannot start a cas session.");
            complete(callback, false);
            return;
        }

        new WaitForConfigAsyncTask().execute(new ConfigIsAvailableCallback() {
            @Override
            public void onAvailable() {
                // onAvailable alone does not mean a usable config; the flag that ConfigRetriever
                // sets after a successful parse must be true before requests needing the token and
                // source id are sent.
                if (!StreamApplication.getConfig().isConfigRetrieved()) {
                    LogUtil.d(TAG, "The config, which holds the cas token and source id, could not be retrieved.");
                    complete(callback, false);
                    return;
                }

                new GetCasUserByEmailRequest().performRequestAsync(email, new GetCasUserByEmailCallback() {
                    @Override
                    public void onSuccessful(GetCasUserResponse casUser) {
                        // A success with no body counts as failure; otherwise the found id is kept
                        // before the session is started.
                        if (casUser == null) {
                            complete(callback, false);
                            return;
                        }
                        casId = casUser.userId;
                        startSession(email, callback);
                    }

                    @Override
                    public void onAborted() {
                        complete(callback, false);
                    }

                    @Override
                    public void onFailed(String email) {
                        complete(callback, false);
                    }

                    @Override
                    public void onDoesNotExist(String email) {
                        // Only this outcome leads to creation; an aborted or failed lookup does
                        // not, so a lookup error never creates a user.
                        createUser(email, firstName, lastName, callback);
                    }
                });
            }
        });
    }

    private void createUser(final String email, String firstName, String lastName, final CasActionCompletedCallback callback) {
        LogUtil.d(TAG, "Creating the cas user. email=[%s]", email);
        new CreateCasUserRequest().performRequestAsync(email, firstName, lastName, new CreateCasUserCallback() {
            @Override
            public void onSuccessful(CasUser casUser) {
                if (casUser == null) {
                    complete(callback, false);
                    return;
                }
                casId = casUser.userId;
                startSession(email, callback);
            }

            @Override
            public void onAborted() {
                complete(callback, false);
            }

            @Override
            public void onFailed() {
                complete(callback, false);
            }

            @Override
            public void onAlreadyExists(GetCasUserResponse existingCasUser) {
                // When creation reports that the user already exists, that user's id is used, and
                // the chain goes on to start the session as after a lookup.
                if (existingCasUser == null) {
                    complete(callback, false);
                    return;
                }
                casId = existingCasUser.userId;
                startSession(email, callback);
            }
        });
    }

    private void startSession(String email, final CasActionCompletedCallback callback) {
        new StartCasSessionRequest().performRequestAsync(email, new StartCasSessionCallback() {
            @Override
            public void onSuccessful(CasUser casUser) {
                // The flag is set before the callback runs, so a caller reading
                // getIsSessionStarted from onCompleted already sees true.
                isSessionStarted = true;
                LogUtil.d(TAG, "The cas session has been started. casId=[%d]", casId);
                complete(callback, true);
            }

            @Override
            public void onAborted() {
                complete(callback, false);
            }

            @Override
            public void onFailed() {
                complete(callback, false);
            }
        });
    }

    /**
     * Every path ends here, and it accepts a null callback, which the two-argument start passes.
     */
    private static void complete(CasActionCompletedCallback callback, boolean wasSuccessful) {
        if (callback != null) {
            callback.onCompleted(wasSuccessful);
        }
    }
}
