/*
 * Fetches the app config on a background thread and publishes it to StreamApplication. The
 * constructor marks the config as being retrieved. doInBackground starts the asynchronous fetch
 * and blocks on a latch until one of its three outcomes arrives; on success it stores the config
 * and the ad unit id. onPostExecute then clears the flag, runs the caller's callback and opens
 * StreamApplication.configLock, which WaitForConfigAsyncTask waits on.
 */
package com.miretix.jacarandafm.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.asynctasks.callback.ConfigHasBeenRetrievedCallback;
import com.miretix.jacarandafm.config.ConfigRetriever;
import com.miretix.jacarandafm.config.callback.ConfigRetrievedCallback;
import com.miretix.jacarandafm.config.model.Config;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Sends an API GET request to retrieve the config information.
 */
public class ConfigRetrieverAsyncTask extends AsyncTask<ConfigHasBeenRetrievedCallback, Void, Void> {
    private static final String TAG = "ConfigRetrieverAsyncTask";
    private final WeakReference<Context> context;
    private ConfigHasBeenRetrievedCallback configHasBeenRetrievedCallback;

    public ConfigRetrieverAsyncTask(Context context) {
        // Set on the creating thread at construction, so the flag is up before the task is even
        // queued.
        StreamApplication.getConfig().setConfigIsBeingRetrieved(true);

        this.context = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(final ConfigHasBeenRetrievedCallback... params) {
        // execute must be given at least one callback; only the first is kept, for onPostExecute.
        configHasBeenRetrievedCallback = params[0];

        LogUtil.d(TAG, "Started async task to retrieve the config from API.");

        final CountDownLatch fetched = new CountDownLatch(1);
        try {
            // The fetch itself is asynchronous, so this waits for its outcome before onPostExecute.
            ConfigRetriever.getConfigAsync(context.get(), new ConfigRetrievedCallback() {
                @Override
                public void onCompleted(Config config) {
                    StreamApplication.setConfig(config);

                    try{
                        Context context1 = context.get();

                        // The context is held weakly and may already be gone; then only the
                        // preference write is skipped.
                        if(context1 != null){
                            PreferenceUtils.setAdUnitId(context1, config.getAdUnitId());
                        }
                    } catch(Exception e){
                        LogUtil.e(TAG, "Could not save the ad unit id to the shared preferences.", e);
                    }
                    // Counted down after the preference write whether or not that write failed.
                    fetched.countDown();
                }

                @Override
                public void onFailed() {
                    LogUtil.e(TAG, "Failed to retrieve config from API");
                    fetched.countDown();
                }

                @Override
                public void onAborted() {
                    LogUtil.e(TAG, "Aborted retrieval of config from API. Check if device is connected to the internet");
                    fetched.countDown();
                }
            });
            // Waits with no time limit, so this thread stays here until one of the three callbacks
            // runs.
            fetched.await();
        } catch (Exception e) {
            // An InterruptedException from the wait also ends here; onPostExecute still runs
            // afterwards.
            LogUtil.e(TAG, "Could not retrieve config from API. error message=[%s]", e, e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        StreamApplication.getConfig().setConfigIsBeingRetrieved(false);

        LogUtil.d(TAG, "Invoking ConfigRetrievedCallback.");
        configHasBeenRetrievedCallback.onCompleted();

        // Opened on every outcome, failure and abort included, so waiters learn only that
        // retrieval has ended, not that it succeeded.
        StreamApplication.configLock.countDown();
    }
}
