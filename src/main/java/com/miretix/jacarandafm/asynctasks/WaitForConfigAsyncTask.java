package com.miretix.jacarandafm.asynctasks;

import android.os.AsyncTask;

import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.asynctasks.callback.ConfigIsAvailableCallback;
import com.miretix.jacarandafm.util.LogUtil;

/**
 * There are cases where we need configuration data that is retrieved from the APIs config service. This will wait on
 * the config count down latch on a background thread and execute the callback when the count down latch opens.
 */
public class WaitForConfigAsyncTask extends AsyncTask<ConfigIsAvailableCallback, Void, Void> {
    public static final String TAG = "WaitForConfigAsyncTask";
    private ConfigIsAvailableCallback configIsAvailableCallback;

    @Override
    protected Void doInBackground(ConfigIsAvailableCallback... params) {
        configIsAvailableCallback = params[0];

        LogUtil.d(TAG, "Waiting for the config count down latch");

        try {
            StreamApplication.configLock.await();
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "Exception when waiting for the config count down latch", e);
        }

        LogUtil.d(TAG, "Lock is open. Config is now available.");

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the main thread; a callback must have been passed to execute, or this throws.
        LogUtil.d(TAG, "Invoking config is available callback.");
        configIsAvailableCallback.onAvailable();
    }
}
