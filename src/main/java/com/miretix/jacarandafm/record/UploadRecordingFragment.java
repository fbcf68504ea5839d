/*
 * Uploads a finished recording from its temp file to an S3 bucket, then posts the uploaded file's
 * URL to the talking point API. onCreateView shows the uploading views and calls beginUpload.
 * beginUpload waits for the config, makes sure there is a non-zero CAS id (restarting the CAS
 * session if needed), and then performUpload starts a TransferUtility upload. UploadListener
 * reacts to errors, completion and cancellation. The shared uploadState field drives back presses,
 * close presses, the result button and the view text. After a completed upload,
 * preparePostRecording checks the CAS id again before postRecording sends the doubly URL-encoded
 * file URL.
 */
package com.miretix.jacarandafm.record;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.facebook.Profile;
import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.asynctasks.WaitForConfigAsyncTask;
import com.miretix.jacarandafm.asynctasks.callback.ConfigIsAvailableCallback;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.cas.callback.CasActionCompletedCallback;
import com.miretix.jacarandafm.record.callback.PostRecordingCallback;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.record.model.PostRecordingResponse;
import com.miretix.jacarandafm.record.request.TalkingPointPostRecordingRequest;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.util.S3Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The host passes back and close presses to onBackPressed and onClosePressed through
 * RecordFragment, and both handlers always return true.
 */
public class UploadRecordingFragment extends Fragment implements RecordFragment {

    /**
     * Set in onAttach and cleared in onDetach, so asynchronous callbacks that arrive later must
     * check it for null before using it.
     */
    RecordFragmentNavigator recordFragmentNavigator;
    /**
     * Supplies the path of the recording to upload. performUpload dereferences it, which is why
     * every call to performUpload is guarded by a getActivity() check.
     */
    TempFileActivity tempFileActivity;

    /**
     * Assigned only by performUpload, so it stays null until the first upload starts.
     * onBackPressed uses its id to cancel the transfer.
     */
    TransferObserver transferObserver;
    private TransferUtility transferUtility;
    /**
     * The arguments are the S3 url from config, the bucket name and the object key, giving
     * "<s3Url><bucket>/<key>". The S3 url is inserted as-is, so any separator before the bucket
     * must already be part of that config value.
     */
    private static final String UPLOADED_FILE_URL_FORMAT = "%s%s/%s";

    ProgressBar pbUpload;
    Button btnUploadSuccessful;
    TextView txtRecordHeading;

    /**
     * Moves from None to InProgress in performUpload, then to Successful, Failed, or Cancelling
     * followed by Cancelled. A retry click moves Failed back to None.
     */
    private UploadState uploadState = UploadState.None;
    enum UploadState {
        None,
        Cancelling,
        Cancelled,
        InProgress,
        Failed,
        Successful
    }

    public static final String TAG = "UploadRecordingFragment";
    public UploadRecordingFragment() {
        // Required empty public constructor
    }

    /**
     * Both casts throw ClassCastException unless the host activity implements TempFileActivity and
     * RecordFragmentNavigator. The close button stays hidden while this fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        tempFileActivity = (TempFileActivity)activity;
        recordFragmentNavigator = (RecordFragmentNavigator)activity;
        recordFragmentNavigator.hideCloseButton();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The close button is shown again before the navigator is cleared, because nothing can
        // reach it after the next line.
        recordFragmentNavigator.showCloseButton();
        recordFragmentNavigator = null;
        tempFileActivity = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The three views must be found before showUploadingViews and setupOnClickListeners run,
        // because both use them immediately.
        View view = inflater.inflate(R.layout.fragment_upload_recording, container, false);

        // A TransferUtility is fetched on each view creation. onBackPressed needs it to cancel the
        // transfer by observer id.
        transferUtility = S3Util.getTransferUtility(getActivity());
        pbUpload = view.findViewById(R.id.pbRecordUpload);
        btnUploadSuccessful = view.findViewById(R.id.btnRecordUploadSuccessful);
        txtRecordHeading = view.findViewById(R.id.txtRecordHeading);

        showUploadingViews();
        beginUpload();
        setupOnClickListeners();
        return view;
    }

    private void setupOnClickListeners() {
        setupUploadCompletedOnClickListener();
    }

    /**
     * Used both for the first attempt and for the retry button after a failure. Each call waits
     * for the config again and checks the CAS id again.
     */
    private void beginUpload() {

        LogUtil.i("UploadRecordingFragment", "Beginning upload of recording...");

        // Wait for the config to be populated before continuing with the upload
        LogUtil.d("UploadRecordingFragment", "Waiting for config before uploading recording.");
        // Captured here so the CAS session callback still has a context. The fragment's own
        // attachment is checked separately with getActivity().
        final Activity activity = getActivity();

        ConfigIsAvailableCallback configIsAvailableCallback = new ConfigIsAvailableCallback() {
            public void onAvailable() {
                LogUtil.d("UploadRecordingFragment", "Config is available. Continuing with the uploading of the talking point.");
                // Only continue while the fragment is still attached to the activity
                if(getActivity() != null) {
                    // If we get a cas id, we can perform the upload request.
                    // If it's still 0, we need to re establish the user session.
                    if(CasManager.getInstance().getCasId() == 0) {
                        LogUtil.d("UploadRecordingFragment", "User does not have a Cas id. This shouldn't happen, but it did. Start their session again.");

                        // A started session without a CAS id is reset first so that
                        // startCasSessionAsync can begin a fresh one.
                        if(CasManager.getInstance().getIsSessionStarted()) {
                            // The session has been started, but we don't have a cas id. We should reset the session, so that we can start it again.
                            CasManager.getInstance().resetSessionState();
                        }

                        // The stored login type chooses between the Facebook and non-Facebook
                        // session flows.
                        boolean isFacebookLogin = PreferenceUtils.getLoginType(activity) == LoginActivity.LoginType.FACEBOOK;
                        CasManager.getInstance().startCasSessionAsync(activity, isFacebookLogin, new CasActionCompletedCallback() {
                            @Override
                            public void onCompleted(boolean wasSuccessful) {
                                // Success is judged by the CAS id itself, not by wasSuccessful, so
                                // a reported success that still leaves the id at 0 counts as a
                                // failure.
                                if(CasManager.getInstance().getCasId() == 0) {
                                    // We still don't have a cas id. Display the failure views
                                    LogUtil.d("UploadRecordingFragment", "Failed again to get a cas id for the user. Just let them know it failed.");
                                    // The state is set to Failed even when the activity is
                                    // finishing, so later back presses take the Failed branch.
                                    uploadState = UploadState.Failed;
                                    if(!activity.isFinishing()) {
                                        // The views are updated through runOnUiThread because this
                                        // code does not rely on the CAS callback arriving on the
                                        // UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                showUploadCompleteViews();
                                            }
                                        });
                                    }
                                } else if(getActivity() != null) {
                                    // We have a cas id again and the fragment is still attached. Let's upload the recording.
                                    LogUtil.d("UploadRecordingFragment", "We have a Cas Id. We can perform the upload of the file.");
                                    performUpload();
                                }
                            }
                        });
                    } else {
                        // We have a cas id. We can perform the upload of the file.
                        LogUtil.d("UploadRecordingFragment", "We have a Cas Id. We can perform the upload of the file.");
                        performUpload();
                    }
                }
            }
        };

        // The task calls onAvailable once the config is populated. Nothing below this line waits
        // for it.
        WaitForConfigAsyncTask async = new WaitForConfigAsyncTask();
        async.execute(configIsAvailableCallback);
    }

    /**
     * Reads the topic id and CAS id at call time and builds the object key from them. The key,
     * together with the topic id, is handed to the listener.
     */
    private void performUpload() {
        File file = new File(tempFileActivity.getTempFilePath());

        // Set the state to in progress before it can actually start working on the upload
        uploadState = UploadState.InProgress;

        // Use the Facebook profile for the user's name if there is one
        final Profile facebookUser = Profile.getCurrentProfile();

        // Construct the file name of the file.
        // <topic_id>_<cas_id>_<first_name>_<last_name>.<extension>

        // Need to grab the extension of the file name.
        //E.g. .mp3 or .wav or .m4a
        String fileName = file.getName();
        // The extension is the three characters after the first dot. For "rec.m4a", indexOf gives
        // 3, so extStart is 4, extEnd is 7 and the result is "m4a". With no dot at all, extStart
        // is 0 and the first three characters of the name are used.
        int extStart = fileName.indexOf(".") + 1;
        int extEnd = extStart + 3;
        String extension = fileName.substring(extStart, extEnd);

        String uploadFileName;

        if(facebookUser != null) {
            // The name ends in ".<extension>", e.g.
            // "12_345_Jane_Doe.m4a". This string is also the S3 object key and the last segment of
            // the posted file url, so the upload and the post must use the same value.
            uploadFileName =
                    String.format(
                            Locale.UK,
                            "%d_%d_%s_%s.%s",
                            recordFragmentNavigator.getTalkingPointTopicId(),
                            CasManager.getInstance().getCasId(),
                            facebookUser.getFirstName().replace(' ', '_'),
                            facebookUser.getLastName().replace(' ', '_'),
                            extension);
        } else {
            // Without a Facebook profile, the first and last names stored in preferences are used
            // instead, with spaces replaced the same way.
            uploadFileName =
                    String.format(
                            Locale.UK,
                            "%d_%d_%s_%s.%s",
                            recordFragmentNavigator.getTalkingPointTopicId(),
                            CasManager.getInstance().getCasId(),
                            PreferenceUtils.getGoogleFirstName(getActivity()).replace(' ', '_'),
                            PreferenceUtils.getGoogleLastName(getActivity()).replace(' ', '_'),
                            extension);
        }

        LogUtil.d("UploadRecordingFragment", "Name of file to be uploaded: fileName=[%s]", uploadFileName);

        ObjectMetadata objectMetadata = new ObjectMetadata();
        // The content type is always audio/mpeg, whatever extension the recording file has.
        objectMetadata.setContentType("audio/mpeg");

        // The bucket comes from config and the key is uploadFileName. postRecording later builds
        // the file URL from this same pair.
        transferObserver = transferUtility.upload(
                StreamApplication.getConfig().getS3BucketName(),
                uploadFileName,
                file, objectMetadata);

        // The topic id and key are captured now, so the later API post refers to exactly the
        // object that was uploaded.
        transferObserver.setTransferListener(new UploadListener(recordFragmentNavigator.getTalkingPointTopicId(), uploadFileName));
    }

    public boolean onBackPressed()
    {
        LogUtil.d("UploadRecordingFragment", "onBackPressed intercepted");

        // While an upload is running, a back press asks for cancellation. After success it closes
        // the activity. In every other state it returns to the previous fragment.
        switch (uploadState) {
            case InProgress:
                // If either object is null, the press does nothing and the state stays InProgress.
                if (transferUtility != null && transferObserver != null) {
                    transferUtility.cancel(transferObserver.getId());
                    // Cancelling is only an intermediate state. The listener's CANCELED branch
                    // sets Cancelled and navigates back. A second press while Cancelling leaves
                    // immediately through the default branch.
                    uploadState = UploadState.Cancelling;

                    LogUtil.d("UploadRecordingFragment", "Cancelling the upload of the recording.");
                    txtRecordHeading.setText(getString(R.string.recordCancellingUpload));
                }

                break;
            case Successful:
                recordFragmentNavigator.closeActivity();
                break;

            case None:
            case Cancelling:
            case Cancelled:
            case Failed:
            default:
                recordFragmentNavigator.moveToPreviousFragment();
                break;
        }

        return true;
    }

    @Override
    public boolean onClosePressed() {
        // While uploading, close presses are ignored. After success the activity closes. In None,
        // Cancelling, Cancelled and Failed the user is asked whether to delete the recording.
        switch (uploadState) {
            case InProgress:
                // Don't allow the user to exit out of the recording activity if it's in progress
                break;
            case Successful:
                recordFragmentNavigator.closeActivity();
                break;
            default:
                recordFragmentNavigator.showDeleteRecordingFragment(R.string.recordDeleteQuestionFromBackPress);
                break;
        }

        return true;
    }

    /**
     * An inner class, so it reads and writes the fragment's uploadState and views directly, even
     * after the fragment has detached.
     */
    private class UploadListener implements TransferListener {

        private int topicId;
        private String fileName;

        public UploadListener(int topicId, String fileName) {
            this.topicId = topicId;
            this.fileName = fileName;
        }

        public void onError(int id, Exception e) {
            LogUtil.e(TAG, "Error during upload: " + id, e);

            // Failed makes the result button offer to send again. Its click handler restarts the
            // whole flow through beginUpload.
            uploadState = UploadState.Failed;
            showUploadCompleteViews();
        }

        public void onProgressChanged(int id, long current, long total) {
            LogUtil.v(TAG, String.format("onUploadProgressChanged: %s/%s", current, total));
        }

        public void onStateChanged(int id, TransferState state) {

            LogUtil.d(TAG, String.format("onStateChanged: %s", state));

            // On completion the state becomes Successful before the views update, so
            // showUploadCompleteViews picks the success text.
            if(state == TransferState.COMPLETED) {
                LogUtil.i("UploadRecordingFragment", "Record upload complete.");

                uploadState = UploadState.Successful;
                AnalyticsUtil.localyticsEvent("Recording Uploaded");
                showUploadCompleteViews();

                try {
                    // If the host is not a RecordActivity, the cast throws. The catch below logs
                    // it and the finally block still runs.
                    FragmentActivity fragmentActivity = getActivity();
                    if(fragmentActivity != null) {
                        // Update the Talking Point model hasResponded and save it to the shared preferences
                        TalkingPointEvent tp = ((RecordActivity) fragmentActivity).getTalkingPoint();

                        // The RecordActivity may have no talking point
                        if(tp != null) {
                            // Preferences are written only when the flag actually changes, so
                            // repeated completions do not rewrite them.
                            if (!tp.hasResponded) {
                                tp.hasResponded = true;

                                LogUtil.d("UploadRecordingFragment", "Talking point hasResponded has changed. Saving it to the shared prefs. %s", tp);

                                PreferenceUtils.setTalkingPointEvent(fragmentActivity, tp);
                            }
                        }
                    }
                } catch(Exception ex) {
                    LogUtil.d("UploadRecordingFragment", "Exception when trying to update the talking point in the shared preferences.", ex);
                } finally {
                    // Being in finally, the API post is attempted whether or not the talking point
                    // update succeeded.
                    preparePostRecording(topicId, fileName);
                }
            }
            else if(state == TransferState.CANCELED) {
                LogUtil.d("UploadRecordingFragment", "Record upload cancelled.");

                // This is the only place that sets Cancelled. It happens once the transfer reports
                // CANCELED after onBackPressed asked for it.
                uploadState = UploadState.Cancelled;

                Activity activity = getActivity();
                if(activity != null) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.recordUploadCancelled), Toast.LENGTH_SHORT).show();
                }

                // Since the upload has been cancelled, go back to the previous screen, unless a
                // second back press already left it
                if(recordFragmentNavigator != null) {
                    recordFragmentNavigator.moveToPreviousFragment();
                }
            }
        }
    }

    /**
     * Resets the screen to its uploading look. It is used at creation and on retry, before the new
     * attempt has any result.
     */
    private void showUploadingViews() {
        txtRecordHeading.setText(getString(R.string.recordUploadInProgress));
        pbUpload.setVisibility(View.VISIBLE);
        btnUploadSuccessful.setVisibility(View.GONE);
    }

    /**
     * Does nothing once the fragment is detached. Successful shows the done texts, and any other
     * state shows the failure and send-again texts.
     */
    private void showUploadCompleteViews() {
        Activity activity = getActivity();

        if(activity != null) {
            pbUpload.setVisibility(View.GONE);
            btnUploadSuccessful.setVisibility(View.VISIBLE);
            btnUploadSuccessful.setText(activity.getString(uploadState == UploadState.Successful ? R.string.recordDone : R.string.recordSendAgain));
            txtRecordHeading.setText(activity.getString(uploadState == UploadState.Successful ? R.string.recordUploadSuccessful : R.string.recordUploadFailed));
        }
    }

    private void setupUploadCompletedOnClickListener() {
        btnUploadSuccessful.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Successful and Failed react to a click. In other states the button is
                // hidden or its click is ignored.
                if(uploadState == UploadState.Successful) {
                    recordFragmentNavigator.closeActivity();
                } else if(uploadState == UploadState.Failed) {
                    // The state goes back to None before the restart, so while the config and CAS
                    // steps are pending, a back press returns to the previous fragment instead of
                    // trying to cancel.
                    uploadState = UploadState.None;
                    showUploadingViews();
                    beginUpload();
                }
            }
        });
    }

    /**
     * The upload is already done and the UI already shows success, so the outcome of this post is
     * only logged.
     */
    private void postRecording(final int topicId, String fileName) {
        try {
            // The full file url is url encoded twice
            String fileUrl = String.format(UPLOADED_FILE_URL_FORMAT, StreamApplication.getConfig().getS3Url(), StreamApplication.getConfig().getS3BucketName(), fileName);
            // Each encoding pass escapes the previous output. For example, "a/b" becomes "a%2Fb"
            // after the first pass and "a%252Fb" after the second.
            String encodedOnce = URLEncoder.encode(fileUrl, "UTF-8");
            final String urlEncodedFileName = URLEncoder.encode(encodedOnce, "UTF-8");

            LogUtil.d(TAG, "Initiating the process of posting the recording information to the talking point api. topicId=[%d] casUserId=[%d] fileName=[%s]", topicId, CasManager.getInstance().getCasId(), urlEncodedFileName);

            TalkingPointPostRecordingRequest request = new TalkingPointPostRecordingRequest();
            // The CAS id is read again here. preparePostRecording only calls this after confirming
            // the id is non-zero.
            request.performRequestAsync(topicId, CasManager.getInstance().getCasId(), urlEncodedFileName, new PostRecordingCallback() {
                @Override
                public void onSuccessful(PostRecordingResponse response) {
                    LogUtil.d(TAG, "Recording successfully posted to the talking point api. %s", response);
                }

                @Override
                public void onFailed() {
                    LogUtil.d(TAG, "Failed to post the recording to the talking point api. topicId=[%d] casUserId=[%d] fileName=[%s]", topicId, CasManager.getInstance().getCasId(), urlEncodedFileName);
                }
            });
        } catch (UnsupportedEncodingException ex) {
            // If encoding fails, only a log entry is written. No request is sent and the shown
            // upload result is unchanged.
            LogUtil.e(TAG, "Error when trying to format url encode the talking point file", ex);
        }
    }

    /**
     * Follows the same CAS recovery as beginUpload. If recovery fails, it only logs, because the
     * upload has already been reported as successful. It does nothing when the fragment is
     * detached.
     */
    private void preparePostRecording(final int topicId, final String fileName) {
        final Activity fragmentActivity = getActivity();

        if(fragmentActivity != null) {
            // If we get a cas id, we can post the recording.
            // If it's still 0, we need to re establish the user session.
            if(CasManager.getInstance().getCasId() == 0) {
                LogUtil.d(TAG, "User does not have a Cas id. This shouldn't happen, but it did. Start their session again.");

                if(CasManager.getInstance().getIsSessionStarted()) {
                    // The session has been started, but we don't have a cas id. We should reset the session, so that we can start it again.
                    CasManager.getInstance().resetSessionState();
                }

                boolean isFacebookLogin = PreferenceUtils.getLoginType(fragmentActivity) == LoginActivity.LoginType.FACEBOOK;
                CasManager.getInstance().startCasSessionAsync(fragmentActivity, isFacebookLogin, new CasActionCompletedCallback() {
                    @Override
                    public void onCompleted(boolean wasSuccessful) {
                        // As in beginUpload, the CAS id decides the outcome rather than the
                        // wasSuccessful flag.
                        if(CasManager.getInstance().getCasId() == 0) {
                            // We still don't have a cas id, so the recording can't be posted
                            LogUtil.d(TAG, "Failed again to get a cas id for the user. We cannot post a recording to the api without a cas id.");
                        } else {
                            // We have a cas id again. Let's post the recording.
                            LogUtil.d(TAG, "We have a Cas Id. We can perform the posting of the recording to the api.");
                            postRecording(topicId, fileName);
                        }
                    }
                });
            } else {
                // We have a cas id. We can post the recording.
                LogUtil.d(TAG, "We have a Cas Id. We can perform the posting of the recording to the api.");
                postRecording(topicId, fileName);
            }
        }
    }

}
