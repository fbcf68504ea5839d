/*
 * Lets the user record microphone audio by holding a button, for up to one minute. Pressing starts
 * a MediaRecorder that writes AAC in MPEG-4 to a path supplied by the host activity, and releasing
 * or a cancelled gesture stops it. A Handler-driven runnable updates the elapsed-time label and
 * ends the recording itself at the limit. A successful stop asks the host navigator to show the
 * play-recording screen, while a stop that fails too soon after starting counts as too short and
 * resets the view. Pausing cancels the timer and abandons any active recording, and resuming
 * restores the idle view.
 */
package com.miretix.jacarandafm.record;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.Locale;

public class RecordingFragment extends Fragment implements RecordFragment {

    public static final String TAG = "RecordingFragment";

    /**
     * Hard cap checked by timerRunnable: once 60000 ms have passed since startTime, the recording
     * is completed without waiting for a release.
     */
    private static final int MAX_RECORD_TIME_IN_MILLISECONDS = 60000; // 1 minute

    TextView txtTimer;
    TextView txtRecordHelp;
    TextView txtRecording;
    ImageView imgRecord;
    /**
     * Non-null from startRecording until a release path succeeds, at which point it is set back to
     * null.
     */
    private MediaRecorder mRecorder = null;
    TempFileActivity tempFileActivity;
    RecordFragmentNavigator recordFragmentNavigator;
    /**
     * True only after the recorder has started and before the recording is completed or abandoned;
     * the release handler checks it so a recording is never completed twice.
     */
    private boolean isRecording;
    /**
     * Created without a looper argument, so timerRunnable is posted to the thread that constructed
     * the fragment.
     */
    private Handler timerHandler = new Handler();
    /**
     * Set in the finally blocks of releaseRecorder and stopRecording, so onDestroy skips a
     * recorder those methods have already handled.
     */
    private boolean recorderReleased;
    /**
     * Wall-clock time taken just before start(); both the timer label and the too-short check in
     * stopRecording measure from it.
     */
    private long startTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both TempFileActivity and RecordFragmentNavigator, or
        // these casts throw ClassCastException at attach time.
        this.tempFileActivity = (TempFileActivity) activity;
        this.recordFragmentNavigator = (RecordFragmentNavigator) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it is no longer attached to.
        this.tempFileActivity = null;
        this.recordFragmentNavigator = null;
    }

    public RecordingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_record, container, false);

        // variables
        isRecording = false;
        txtTimer = view.findViewById(R.id.textRecordTimer);
        txtRecordHelp = view.findViewById(R.id.textRecordHelp);
        txtRecording = view.findViewById(R.id.textRecordRecording);
        imgRecord = view.findViewById(R.id.imageRecordRecordButton);

        // The listeners use the views found above, so this must run after the findViewById calls.
        setupOnClickListeners();

        return view;
    }

    private void setupOnClickListeners() {
        setupRecordOnClickListener();
    }

    private void setupRecordOnClickListener() {

        imgRecord.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressWarnings("deprecation")
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        setupForRecording();

                        // Returning true claims the gesture, which makes the view deliver the
                        // later ACTION_UP or ACTION_CANCEL that stops the recording.
                        result = true;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // A gesture the system cancels ends the recording as a release does.
                        // isRecording is false here when starting failed, or the timer already
                        // completed the recording at the one minute limit, so a release then does
                        // nothing more.
                        if (isRecording){
                            // we had recorded for a while. Even if it is 2 seconds, go to the play recording fragment.
                            completeRecordingProcess();
                        }

                        // Reports the press as a click so accessibility services still see it,
                        // since the touch listener replaces normal click handling.
                        v.performClick();

                        break;
                }

                return result;
            }

        });
    }

    private void setupForRecording() {

        AnalyticsUtil.localyticsEvent("Record");

        // The recording UI is shown before the recorder starts; if startRecording fails, it calls
        // defaultView to undo this.
        txtRecording.setVisibility(View.VISIBLE);
        txtRecordHelp.setText(getString(R.string.recordReleaseToListen));
        txtTimer.setVisibility(View.VISIBLE);

        if (startRecording()) {

            LogUtil.d(TAG, "Starting the timer.");
            // A delay of zero runs the first tick at once, so the label shows 0:00 immediately;
            // the runnable then reschedules itself.
            timerHandler.postDelayed(timerRunnable, 0);
        }
    }

    private void completeRecordingProcess() {
        // stop the recording
        isRecording = false;

        // remove the runnable from the timer
        LogUtil.d(TAG, "Removing the timer handler callbacks.");
        // Together with clearing isRecording above, this keeps a later release or tick from
        // completing the same recording a second time.
        timerHandler.removeCallbacks(timerRunnable);

        if (stopRecording()) {

            // A stop counted as usable, including the case of a null recorder, moves the host to
            // the play-recording screen.
            recordFragmentNavigator.showPlayRecordingFragment();

        } else {
            // stopRecording returns false only when stop failed within 1500 ms of starting.
            Toast.makeText(getActivity(), getString(R.string.recordTooShort), Toast.LENGTH_SHORT).show();
            defaultView();
        }
    }

    private void defaultView() {

        txtRecording.setVisibility(View.INVISIBLE);
        txtRecordHelp.setText(getString(R.string.recordPressAndHold));
        txtTimer.setVisibility(View.INVISIBLE);
    }

    //region Recording Methods
    private boolean startRecording() {

        // MediaRecorder needs this order: audio source before output format, then output file and
        // encoder after the format, all before prepare.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(tempFileActivity.getTempFilePath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 44100 Hz sampling and 96000 bit/s AAC, stored in an MPEG-4 container.
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(96000);

        try {
            mRecorder.prepare();
            // startTime is taken before start() so the elapsed time counts from the moment
            // recording begins.
            startTime = System.currentTimeMillis();
            mRecorder.start();
            this.isRecording = true;
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "recorder preparation failed");
            AnalyticsUtil.localyticsEvent("Recording Failed");
            this.isRecording = false;
            releaseRecorder();
            defaultView();
            Toast.makeText(getActivity(), getString(R.string.recordCouldNotStartRecording), Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    private void releaseRecorder() {

        // Calling reset and then release frees the recorder without calling stop, which abandons
        // the recording; errors are only logged, and the flag is set regardless.
        try {
            if (mRecorder != null) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Error when trying to release the recorder.");
        } finally {
            this.recorderReleased = true;
        }
    }

    private boolean stopRecording() {

        // true means the recording is kept and played; false means it was too short.
        boolean result = false;

        try {
            long now = System.currentTimeMillis();
            LogUtil.v(TAG, "Releasing recorder resources...");
            if (null == mRecorder) {
                // null recorder...just return
                LogUtil.w(TAG, "No recorder resources to release");
                // Having nothing to stop counts as success, so the caller still navigates.
                result = true;
                return result;
            }

            try {
                // MediaRecorder.stop throws RuntimeException when no valid audio was captured; the
                // branch below reads that as either too short or a late error.
                mRecorder.stop();
                result = true;
            } catch (RuntimeException e) {
                // a failed stop within 1500 ms of starting means too little audio was recorded
                if (now - this.startTime >= 1500) {
                    // For example, a stop that fails 3000 ms after start is logged, and the
                    // recording is still kept.
                    LogUtil.e(TAG, "Could not stop the recording properly", e);
                    result = true;
                } else {

                    // For example, a stop that fails 800 ms after start leaves result false, so
                    // the caller shows the too-short message.
                    LogUtil.d(TAG, "Recording was not long enough.");
                }
            }

            try {
                // The recorder is released whether or not stop succeeded, and a failure here does
                // not change result.
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            } catch (Throwable t) {
                LogUtil.w(TAG, ", t", t);
            }
        } catch (Throwable t) {
            // Any other error still counts as a usable recording.
            result = true;
            LogUtil.w(TAG, ", t", t);
        } finally {
            // Also runs on the early return above, so onDestroy will not stop this recorder again.
            this.recorderReleased = true;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.d(TAG, "Removing the timer handler callbacks.");
        // Without this, the timer would keep ticking and later complete a recording whose recorder
        // was already released.
        timerHandler.removeCallbacks(timerRunnable);

        if (isRecording) {
            LogUtil.d(TAG, "onPaused event received while recording was in process. Stop recorindg and release resources.");
            // A recording interrupted by a pause is abandoned: there is no stop and no navigation.
            releaseRecorder();
        }

        // Cleared so a release that arrives after the pause does not try to complete the
        // recording.
        this.isRecording = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.d(TAG, "Defaulting the view because we are resuming the fragment.");
        // Any recording was ended by onPause, so the view goes back to its idle state.
        defaultView();

        this.isRecording = false;
    }

    @Override
    public boolean onBackPressed(){
        return false;
    }

    @Override
    public boolean onClosePressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops only a recorder that no release path has handled yet; errors during teardown
            // are ignored.
            if (mRecorder != null && !recorderReleased) {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
        }

    }

    //endregion

    //region Private Classes
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            // For example, 75300 ms gives 75 seconds, which are split into 1 minute and 15 seconds
            // and shown as 1:15.
            long totalTimeInMilliseconds = System.currentTimeMillis() - startTime;

            int totalSeconds = (int) (totalTimeInMilliseconds / 1000);
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;

            txtTimer.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds));

            // At or past 60000 ms the label reads 1:00, and the recording is completed as if
            // released; no further tick is posted.
            if (totalTimeInMilliseconds >= MAX_RECORD_TIME_IN_MILLISECONDS) {
                // stop timer and complete the recording process
                LogUtil.d(TAG, "Max time reached for the recording. Stopping recording. maxTime=[%d]ms", MAX_RECORD_TIME_IN_MILLISECONDS);
                completeRecordingProcess();
            } else {
                // continue timer
                timerHandler.postDelayed(this, 500);
            }
        }
    };
    //endregion
}
