/*
 * Hosts the talking-point recording flow: a recording screen, playback, delete confirmation and
 * upload, all shown in the cntRecord container and sharing one temp recording file. It binds to
 * CustomStreamPlayerService in onCreate and unbinds in onDestroy, finishing itself if the service
 * reports termination. Fragments drive navigation through the RecordFragmentNavigator methods,
 * which build transactions via showFragment or pop the back stack. Back and close presses are
 * offered first to the fragment on top of the back stack through RecordFragment, and only if it
 * declines does the activity handle them itself.
 */
package com.miretix.jacarandafm.record;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miretix.jacarandafm.CustomStreamPlayerService;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.FileUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;

import java.util.List;

public class RecordActivity extends FragmentActivity implements TempFileActivity, RecordFragmentNavigator {
    private static final String TAG = "RecordActivity";

    /**
     * File name passed to FileUtil.getFileForRecording; the resulting path is shared with the
     * fragments through getTempFilePath.
     */
    private static final String FILE_RECORDING = "rdioVoiceNote.mp4";

    private boolean serviceBound = false;
    private StreamPlayerServiceMonitor serviceMonitor = null;
    /**
     * Of all the callbacks only service termination acts, finishing this screen; the rest are
     * empty.
     */
    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onMute() {

        }

        @Override
        public void onServiceTermination() {

            finish();
        }

        @Override
        public void onStreamPlayerStateChanged(StreamState state) {

        }

        @Override
        public void onStreamPlayerServiceAnomaly(Throwable exception) {

        }

        @Override
        public void onSongChanged(Song song, boolean successForegroundStart) {

        }

        @Override
        public void onUnMute() {

        }

        @Override
        public void onVolumeChanged(int volume) {

        }

        @Override
        public void onPlayerException(Throwable t) {

        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast straight to the monitor interface, so the service's binder must
            // implement it.
            serviceMonitor = (StreamPlayerServiceMonitor) binder;
            // Bound since bindService; doUnbind unbinds whether or not the connection arrived.
            serviceBound = true;
            LogUtil.v(TAG, "Binding RecordActivity to StreamPlayerService");
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "RecordActivity's StreamPlayerServiceListener has been added");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so doUnbind skips removeListener; serviceBound stays true so the unbind
            // still happens.
            serviceMonitor = null;
            LogUtil.v(TAG, "RecordActivity Unbound from StreamPlayerService");
        }
    };

    private String mFilePath;
    private TalkingPointEvent evtTalkingPoint;
    private ImageView imageClose;
    private TextView txtRecordHeading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record);

        // Talking point data comes from the launching intent and is handed back in closeActivity.
        evtTalkingPoint = new TalkingPointEvent(getIntent());
        mFilePath = FileUtil.getFileForRecording(FILE_RECORDING);

        imageClose = findViewById(R.id.imageRecordCloseButton);
        txtRecordHeading = findViewById(R.id.txtRecordHeading);
        txtRecordHeading.setText(evtTalkingPoint.topic);

        LogUtil.d(TAG, "About to bind to the service.");
        Intent intent = new Intent(this, CustomStreamPlayerService.class);
        // A false return leaves serviceBound false, and onDestroy then skips unbinding.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The recording screen is added without a back-stack entry, so it is the root that
        // getCurrentFragment never reports.
        showRecordingFragment();
        setupOnClickListeners();

        // Check to see if the T&C's have been accepted
        if (!PreferenceUtils.isTalkingPointTermsAndConditionsAccepted(this)) {
            // Runs after the first fragment is shown, so the dialog opens over the recording
            // screen.
            showTermsAndConditions();
        }

    }

    private void showTermsAndConditions() {

        final Context context = this;

        // Not cancelable, so the user must choose: disagreeing leaves through closeActivity, and
        // agreeing stores the acceptance so the check in onCreate skips the dialog next time.
        new AlertDialog.Builder(this, R.style.Dialog)
                .setMessage(getString(R.string.recordTermsAndConditionsText))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.disagree), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        closeActivity();
                    }
                })
                .setPositiveButton(getString(R.string.agree), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PreferenceUtils.setTalkingPointTermsAndConditionsAccepted(context);
                        dialog.cancel();
                    }
                }).create().show();
    }

    private void setupOnClickListeners() {
        setupCloseImageOnClickListener();
    }

    private void setupCloseImageOnClickListener() {
        imageClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment currentFragment = getCurrentFragment();
                // Close is offered to the top fragment first; it returns true to keep the activity
                // open, otherwise the activity finishes without setting a result.
                if (currentFragment != null && currentFragment instanceof RecordFragment) {
                    if (!((RecordFragment) currentFragment).onClosePressed()) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public int getTalkingPointTopicId() {
        return evtTalkingPoint.id;
    }

    @Override
    public TalkingPointEvent getTalkingPoint() {
        return evtTalkingPoint;
    }


    @Override
    public String getTempFilePath() {

        // Same path for every caller, computed once in onCreate.
        return mFilePath;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on each resume, so returning from another screen counts as another view.
        AnalyticsUtil.gaScreenEvent((StreamApplication) getApplication(), this, "TalkingPoint");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        doUnbind();

    }

    /**
     * Synchronized, and clears the flag first, so a second call finds serviceBound false and does
     * not unbind twice.
     */
    protected synchronized void doUnbind() {

        if (serviceBound) {
            serviceBound = false;
            if (serviceMonitor != null) {
                serviceMonitor.removeListener(streamPlayerServiceListener);
            }
            unbindService(serviceConnection);
        }

    }

    /**
     * Detaches whatever fragment sits in cntRecord, then adds newFragment under tag or, if a
     * fragment with that tag is already registered, reattaches that one and ignores newFragment
     * along with any arguments set on it. The back-stack entry is named after the tag, so popping
     * it reverses the whole transaction. State loss is allowed so a transaction after
     * onSaveInstanceState still commits, and an IllegalStateException from the commit is logged
     * rather than rethrown.
     */
    private void showFragment(Fragment newFragment, String tag, boolean addToBackStatck, Fragment oldFragmentToRemove) throws IllegalStateException {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (addToBackStatck) {
            ft.addToBackStack(tag + "");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }

        // remove this frag
        if (oldFragmentToRemove != null) {
            ft.remove(oldFragmentToRemove);
        }

        // detach any existing fragments
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.cntRecord);
        if (existingFragment != null) {
            ft.detach(existingFragment);
        }

        // if we havn't already added it
        Fragment savedFrag = fragmentManager.findFragmentByTag(tag);
        if (savedFrag == null) {
            ft.add(R.id.cntRecord, newFragment, tag);
        } else {
            ft.attach(savedFrag);
        }

        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "problem showing fragment: " + tag, e);
        }
    }


    @Override
    public void showRecordingFragment() {
        showFragment(new RecordingFragment(), "RecordingFragment", false, null);
    }

    @Override
    public void showPlayRecordingFragment() {
        showFragment(new PlayRecordingFragment(), PlayRecordingFragment.TAG, true, null);
    }

    @Override
    public void showDeleteRecordingFragment(int headingStringResourceId) {
        showDeleteRecordingFragment(headingStringResourceId, false);
    }

    @Override
    public void showDeleteRecordingFragment(int headingStringResourceId, boolean isClosedPressed) {
        // Heading and close flag travel as fragment arguments so DeleteRecordingFragment reads
        // them in onCreateView.
        DeleteRecordingFragment fragment = new DeleteRecordingFragment();
        Bundle args = new Bundle();
        args.putInt(DeleteRecordingFragment.HEADING_STRING_RESOURCE_ID_BUNDLE_KEY, headingStringResourceId);
        args.putBoolean(DeleteRecordingFragment.IS_CLOSED_PRESSED_BUNDLE_KEY, isClosedPressed);
        fragment.setArguments(args);
        showFragment(fragment, DeleteRecordingFragment.TAG, true, null);
    }

    @Override
    public void showUploadRecordingFragment() {
        showFragment(new UploadRecordingFragment(), "UploadRecordingFragment", true, null);
    }

    @Override
    public void moveToPreviousFragment() {
        moveToPreviousFragment(1);
    }

    @Override
    public void moveToPreviousFragment(int numberOfFragmentsToMoveBack) {

        // Each step removes the last fragment the manager lists and pops one back-stack entry, so
        // a count of 2 from the delete screen undoes both the delete and playback transactions,
        // back to the recording screen.
        for (int i = 0; i < numberOfFragmentsToMoveBack; i++) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            List<Fragment> fragmentList = fragmentManager.getFragments();
            Fragment currentFragment = fragmentList.get(fragmentList.size() - 1);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(currentFragment);
            ft.commit();

            fragmentManager.popBackStack();
        }

    }


    @Override
    public void closeActivity() {

        // The launching intent itself is reused as the result, with the talking point data written
        // into it.
        Intent returnIntent = getIntent();

        // Add the talking point data to the intent
        TalkingPointEvent.configureIntentWithTalkingPointData(returnIntent, evtTalkingPoint);

        // RESULT_OK is set on every exit through here, including declined terms.
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public void hideCloseButton() {
        // Fragments restored during super.onCreate can attach before imageClose is found, so it
        // may still be null here.
        if (imageClose != null) {
            imageClose.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showCloseButton() {
        // Called from DeleteRecordingFragment.onDetach to undo hideCloseButton.
        imageClose.setVisibility(View.VISIBLE);
    }

    private Fragment getCurrentFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The attached fragment in the container; at depth zero it returns null, so the root
        // screen gets no back or close callbacks.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            return fragmentManager.findFragmentById(R.id.cntRecord);
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {

        // Mirrors the close handler: the top fragment may consume back; otherwise the default
        // handling pops the back stack or finishes at the root.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof RecordFragment) {
            if (!((RecordFragment) currentFragment).onBackPressed()) {
                // Pass the back button press onwards
                super.onBackPressed();
            }
        } else {
            // Pass the back button press onwards
            super.onBackPressed();
        }

    }

}
