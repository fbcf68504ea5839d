/*
 * Plays back the recorded temp file and offers delete or send from there. onCreateView wires the
 * buttons and prepares a single MediaPlayer asynchronously from the host's temp file path; once it
 * is prepared, the progress bar's maximum is the duration in whole seconds. While playing, a
 * Runnable on a Handler reposts itself every 200 ms to update the elapsed-time text and the bar,
 * and pause, completion and onDestroy remove it. Back and close are intercepted and routed to the
 * delete confirmation screen.
 */
package com.miretix.jacarandafm.record;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;

import java.io.IOException;
import java.util.Locale;

public class PlayRecordingFragment extends Fragment implements RecordFragment {


    public static final String TAG = "PlayRecordingFragment";

    Button btnPlayPause;
    ProgressBar pbPlayRecording;
    Button btnDelete;
    Button btnSend;
    TextView txtPlaybackTimer;
    TextView txtRecordHelp;

    RecordFragmentNavigator recordFragmentNavigator;
    TempFileActivity tempFileActivity;

    /**
     * Created once in prepareMediaPlayer and kept across view recreation; onDestroy releases it
     * and sets it back to null.
     */
    private MediaPlayer mPlayer = null;

    private Handler playbackTimerHandler = new Handler();
    private Runnable playbackTimerRunnable = new Runnable() {
        @Override
        public void run() {
            int currentDuration;

            // Whole seconds of playback; a position of 75400 ms gives 75, shown as 1:15 below.
            currentDuration = mPlayer.getCurrentPosition() / 1000;

            int minutes = currentDuration / 60;
            int seconds = currentDuration % 60;
            txtPlaybackTimer.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds));

            // Reposting keeps the loop alive until removeCallbacks runs; each run schedules one
            // further run.
            playbackTimerHandler.postDelayed(this, 200);
            // Progress is the whole position in seconds, matching the bar's maximum.
            pbPlayRecording.setProgress(currentDuration);
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        tempFileActivity = (TempFileActivity) activity;

        // Set the record fragment navigator so that we can close the activity
        recordFragmentNavigator = (RecordFragmentNavigator) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        tempFileActivity = null;
        recordFragmentNavigator = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_play_recording, container, false);

        btnPlayPause = view.findViewById(R.id.btnRecordPlayPause);
        pbPlayRecording = view.findViewById(R.id.pbRecordPlayRecording);
        btnDelete = view.findViewById(R.id.btnRecordDelete);
        btnSend = view.findViewById(R.id.btnRecordSend);
        txtPlaybackTimer = view.findViewById(R.id.txtRecordPlaybackTimer);
        txtRecordHelp = view.findViewById(R.id.textRecordHelp);

        setupOnClickListeners();
        prepareMediaPlayer();

        return view;
    }

    private void setupOnClickListeners() {
        setupPlayPauseButtonOnClickListener();
        setupDeleteOnClickListener();
        setupSendOnClickListener();
    }

    /**
     * Takes milliseconds and formats minutes and zero-padded seconds, so 125000 ms becomes 2:05.
     */
    private void setPlaybackTimerText(int currentDuration) {
        int roundedDuration = currentDuration / 1000;
        int minutes = roundedDuration / 60;
        int seconds = roundedDuration % 60;

        txtPlaybackTimer.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.d(TAG, "Removing playback timer handler callbacks.");
        // Callbacks are removed before the player is released so the Runnable cannot read a
        // released player.
        playbackTimerHandler.removeCallbacks(playbackTimerRunnable);

        // Any exception from stop, reset or release is swallowed, so it does not escape onDestroy.
        try {
            if (mPlayer != null) {
                LogUtil.d(TAG, "Releasing media player.");

                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }

                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            // Do not do anything here, this is not a problem
        }
    }

    private void prepareMediaPlayer() {
        // Only the first call builds a player; later view recreations reuse it and just refresh
        // the bar's maximum from its duration.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            try {
                mPlayer.setDataSource(tempFileActivity.getTempFilePath());

                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        LogUtil.d(TAG, "MediaPlayer prepare has completed.");
                        // The bar counts whole seconds, matching the Runnable's progress values; a
                        // 95500 ms recording gives a maximum of 95.
                        pbPlayRecording.setMax(player.getDuration() / 1000);
                    }
                });

                // Returning true from onError marks the error handled, so MediaPlayer does not go
                // on to call the completion listener.
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Return true so that this is the end of this error cycle
                        return true;
                    }
                });


                // Preparation runs in the background; onPrepared sets the bar once it finishes.
                mPlayer.prepareAsync();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        LogUtil.d(TAG, "Recording playback has completed.");
                        // Forces the bar to full, since the last tick can be up to 200 ms stale
                        // and is rounded down to whole seconds.
                        pbPlayRecording.setProgress(pbPlayRecording.getMax());

                        // kill the timer
                        playbackTimerHandler.removeCallbacks(playbackTimerRunnable);

                        // Shows the total length rather than the last, possibly short, timer
                        // value.
                        setPlaybackTimerText(player.getDuration());

                        btnPlayPause.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.play_play));

                    }
                });
            } catch (IOException e) {
                // mPlayer stays non-null after this failure, so the play button still reaches
                // startPlaying.
                LogUtil.e(TAG, "Failed to initialize the MediaPlayer", e);
            }
        } else {
            pbPlayRecording.setMax(mPlayer.getDuration() / 1000);
        }
    }

    private void startPlaying() {
        try {
            if (mPlayer != null) {

                AnalyticsUtil.localyticsEvent("Recording Playback");
                // Resumes from the paused position, or starts over after playback has completed.
                mPlayer.start();

                btnPlayPause.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.play_pause));

                // start a handler to handle the time based call backs
                playbackTimerHandler.postDelayed(playbackTimerRunnable, 0);
            }
        } catch (IllegalStateException e) {
            // If start throws, the icon and timer lines are skipped, so the screen stays in its
            // paused state.
            LogUtil.e(TAG, "Error when trying to start playing the recording.", e);
        }
    }

    private void setupPlayPauseButtonOnClickListener() {
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {

                        // Pausing stops the timer too, so the text keeps the last shown time until
                        // playback resumes.
                        mPlayer.pause();
                        playbackTimerHandler.removeCallbacks(playbackTimerRunnable);
                        btnPlayPause.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.play_play));
                    } else {
                        startPlaying();
                    }
                }

            }
        });
    }

    private void setupDeleteOnClickListener() {
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plain delete: after confirmation the delete screen steps back two, landing on
                // the recording screen.
                recordFragmentNavigator.showDeleteRecordingFragment(R.string.recordDeleteQuestion);
            }
        });
    }

    private void setupSendOnClickListener() {
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordFragmentNavigator.showUploadRecordingFragment();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        LogUtil.d(TAG, "onBackPressed intercepted");
        // Back asks for confirmation with isClosedPressed false, so confirming deletes and returns
        // to recording rather than leaving.
        recordFragmentNavigator.showDeleteRecordingFragment(R.string.recordDeleteQuestionFromBackPress);
        // Return true so that the activity does not delete the fragment
        return true;
    }

    @Override
    public boolean onClosePressed() {
        // The true flag makes a confirmed delete call closeActivity; declining returns here.
        recordFragmentNavigator.showDeleteRecordingFragment(R.string.recordDeleteQuestionFromBackPress, true);
        // Return true so that the activity does not delete the fragment
        return true;
    }


}
