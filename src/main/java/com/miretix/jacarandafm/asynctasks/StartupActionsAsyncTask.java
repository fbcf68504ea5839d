/*
 * Runs four startup actions on a background thread once the setup wizard is done: starting a CAS
 * session and fetching the now-playing song, the current show and the current talking point. A
 * static flag keeps runs from overlapping. It is claimed at the start of doInBackground and
 * released by taskIsComplete when the static counter reaches NUMBER_OF_TASKS, or by reset. Actions
 * whose request already completed elsewhere, or whose data is already held, are counted without a
 * request. The show request is chained after the song step, and each callback outcome counts its
 * action once, so a normal run ends after four counts.
 */
package com.miretix.jacarandafm.asynctasks;

import android.os.AsyncTask;

import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.cas.callback.CasActionCompletedCallback;
import com.miretix.jacarandafm.radioshow.ShowRetriever;
import com.miretix.jacarandafm.radioshow.callback.ShowRequestCallback;
import com.miretix.jacarandafm.radioshow.event.ShowEventContainer;
import com.miretix.jacarandafm.record.TalkingPointRetriever;
import com.miretix.jacarandafm.record.callback.TalkingPointRetrievedCallback;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.songs.CurrentPlayingSongRetriever;
import com.miretix.jacarandafm.songs.callback.CurrentPlayingSongRequestCallback;
import com.miretix.jacarandafm.songs.model.CurrentPLayingSongInfo;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performs the API calls/ actions needed at startup on a background thread. When all of them have completed the
 * task is marked as no longer running. The requests are as follows:
 * <p>
 * <ul>
 * <li>GET: Request the Talking Point Information from the API.</li>
 * <li>GET: Request the currently playing Song meta data</li>
 * <li>GET: Request the current Show meta data</li>
 * <li>Create/ Start a Cas Session</li>
 * </ul>
 */
public class StartupActionsAsyncTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "StartupActionsAsyncTask";
    /**
     * One count each for the CAS session, song, show and talking point actions.
     */
    private static final int NUMBER_OF_TASKS = 4;
    /**
     * Checked and set in one step, so of two tasks starting at once only one runs the actions.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Counts finished actions of the current run; taskIsComplete releases running when this
     * reaches NUMBER_OF_TASKS.
     */
    private static AtomicInteger completedTasks = new AtomicInteger(0);

    /**
     * Kick-off the task. The task will not be started again if it is already running.
     */
    public static void runStartupActions(){
        // This get() only filters early; two calls can both pass it, and the compareAndSet in
        // doInBackground picks the single run.
        if(!running.get()){
            // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queueing
            // behind them on the default serial executor.
            new StartupActionsAsyncTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            LogUtil.d(TAG, "Startup tasks are already running.");
        }
    }

    /**
     * Resets the startup actions to their default state.
     */
    public static void reset(){
        LogUtil.d(TAG, "Resetting the StartupActions to be in their default state.");
        // Clears both even while actions are still pending, so the next runStartupActions can
        // start a run at once.
        running.set(false);
        completedTasks.set(0);
    }

    private static void taskIsComplete() {
        // Completions return 1, 2, 3, then 4, and only the fourth releases running so that a later
        // runStartupActions can start another run.
        if (completedTasks.incrementAndGet() == NUMBER_OF_TASKS) {
            running.set(false);
            LogUtil.d(TAG, "All Startup Actions have been completed.");
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Checked before running is claimed, so returning here leaves the flag false and a later
        // call can try again once the wizard is done.
        if (!PreferenceUtils.isWizardCompleted(StreamApplication.getApplication().getApplicationContext())){
            LogUtil.d(TAG, "Will not perform the startup actions as the wizard has not yet been completed.");
            return null;
        }
        if (running.compareAndSet(false, true)) {
            // Zeroed at the start of each run so counts from an earlier run do not carry over.
            completedTasks.set(0);
            LogUtil.d(TAG, "Performing startup actions.");

            LogUtil.d(TAG, "Performing start cas session action.");
            // The login type decides the flag passed to the CAS session start.
            boolean isFacebookLogin = PreferenceUtils.getLoginType(StreamApplication.getApplication().getApplicationContext()) == LoginActivity.LoginType.FACEBOOK;

            CasManager.getInstance().startCasSessionAsync(StreamApplication.getApplication().getApplicationContext(), isFacebookLogin, new CasActionCompletedCallback() {
                @Override
                public void onCompleted(boolean success) {
                    LogUtil.d(TAG, "StartCasSession startup action has completed.");
                    // Counts on both success and failure, since the success flag is not read.
                    taskIsComplete();
                }
            });

            // If the song request had already completed (the play screen's poll), the song action
            // is counted as done; the poll fetches no show, so the show action still runs.
            if(!CurrentPlayingSongRetriever.isRequestCompleted()) {
                LogUtil.d(TAG, "Performing retrieve now playing song meta data action.");
                retrieveNowPlayingSongMetaDataIfRequired();
            } else {
                // Counts the song action, then starts the show action, which counts itself either
                // at once or from its own callback.
                taskIsComplete();
                retrieveShowInformationFromApi();
            }

            // Likewise, an already completed talking point request is counted as done.
            if(!TalkingPointRetriever.isRequestCompleted()) {
                LogUtil.d(TAG, "Performing retrieve current talking point action.");
                retrieveCurrentTalkingPointFromApi();
            } else {
                taskIsComplete();
            }
        } else {
            LogUtil.d(TAG, "Startup tasks are already running.");
        }

        return null;
    }

    private void retrieveCurrentTalkingPointFromApi() {
        LogUtil.d(TAG, "Get the current talking point from the api.");
        TalkingPointRetriever.getCurrentTalkingPointAsync(new TalkingPointRetrievedCallback() {
            private TalkingPointEvent talkingPoint = null;

            @Override
            public void onSuccessful(TalkingPointEvent currentTalkingPoint) {
                LogUtil.d(TAG, "Request to get the current TalkingPointEvent from the API has completed successfully. talkingPointEvent=[%s]", currentTalkingPoint);
                // Counted before the event is handed on, so the run can already be marked finished
                // while the handler processes it.
                taskIsComplete();
                talkingPoint = currentTalkingPoint;

                // Null means the API has no talking point scheduled now, which is handled apart
                // from a failure.
                if(talkingPoint != null){
                    StreamApplication.getApplication().getTalkingPointEventHandler().process(talkingPoint);
                } else {
                    LogUtil.d(TAG, "Talking point api returned no current talking point.");

                    //There is no Talking Point that is scheduled to be played now
                    StreamApplication.getApplication().getTalkingPointEventHandler().processNoTalkingPointOnApi();
                }
            }

            @Override
            public void onFailed() {
                LogUtil.e(TAG, "Request to get current TalkingPointEvent from the API failed.");
                // Failure and abort only count the action; nothing is cleared.
                taskIsComplete();
            }

            @Override
            public void onAborted() {
                LogUtil.d(TAG, "Request to get the current TalkingPointEvent from the API was aborted.");
                taskIsComplete();
            }
        });
    }

    /**
     * Checks if we need to make the nowplaying API call
     */
    private void retrieveNowPlayingSongMetaDataIfRequired() {
        // Song info already held by StreamApplication skips the request; the action is still
        // counted and the show action still follows.
        if (StreamApplication.getCurrentSongInfo() == null) {
            LogUtil.d(TAG, "Get the currently playing song's meta data.");
            CurrentPlayingSongRetriever.getCurrentPlayingSongInformationAsync(new CurrentPlayingSongRequestCallback() {
                @Override
                public void onSuccessful(CurrentPLayingSongInfo currentPlayingSongInfo) {
                    LogUtil.d(TAG, "Received the current playing song from the API. currentPlayingSongInfo=[%s]", currentPlayingSongInfo);
                    // Every outcome counts the song action once and then starts the show action,
                    // so the show request always comes after the song step.
                    taskIsComplete();
                    StreamApplication.getApplication().getCurrentPlayingSongEventHandler().process(currentPlayingSongInfo);
                    retrieveShowInformationFromApi();
                }

                @Override
                public void onNoContent() {
                    LogUtil.d(TAG, "Request to get the NowPlaying event from the API returned no song is playing.");
                    taskIsComplete();
                    // No content, failure and abort all clear the stored song info.
                    StreamApplication.setCurrentSongInfo(null);
                    retrieveShowInformationFromApi();
                }

                @Override
                public void onFailed() {
                    LogUtil.e(TAG, "Request to get the NowPlayingEvent from the API failed.");
                    taskIsComplete();
                    StreamApplication.setCurrentSongInfo(null);
                    retrieveShowInformationFromApi();
                }

                @Override
                public void onAborted() {
                    LogUtil.d(TAG, "Request to get the current NowPlayingEvent from the API was aborted.");
                    taskIsComplete();
                    StreamApplication.setCurrentSongInfo(null);
                    retrieveShowInformationFromApi();
                }
            });

        } else {
            LogUtil.d(TAG, "We already have Song info, so will not be retrieved again");
            taskIsComplete();
            retrieveShowInformationFromApi();
        }

    }

    private void retrieveShowInformationFromApi() {
        // A show request already completed elsewhere counts as done without a new request.
        if(ShowRetriever.isRequestCompleted()){
            taskIsComplete();
            return;
        }





        LogUtil.d(TAG, "Get the show information.");
        ShowRetriever.getShowInformationAsync(new ShowRequestCallback() {
            @Override
            public void onSuccessful(final ShowEventContainer showEventContainer) {
                LogUtil.d(TAG, "Received the Show information from the API. %s", showEventContainer);
                taskIsComplete();
                // A null container still counts but leaves the current show info untouched, unlike
                // failure and abort, which clear it.
                if(showEventContainer!=null){
                    StreamApplication.getApplication().getShowEventHandler().process(showEventContainer);
                }
            }

            @Override
            public void onFailed() {
                LogUtil.e(TAG, "Request to get the Show information from the API failed");
                taskIsComplete();
                StreamApplication.setCurrentShowInfo(null);
            }

            @Override
            public void onAborted() {
                LogUtil.d(TAG, "Request to get the current Show information from the API was aborted.");
                taskIsComplete();
                StreamApplication.setCurrentShowInfo(null);
            }
        });

    }
}
