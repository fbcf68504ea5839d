package com.obleno.sdk.csapi.worker;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.csapi.request.RequestTask;

/**
 * Runs a request's fetch on the current (worker) thread and its report on the main thread.
 */
public final class TaskRunnable implements Runnable {
    private final RequestTask task;

    public TaskRunnable(RequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.doInBackground();
        // Posted only after doInBackground returns. If doInBackground throws, onPostExecute never
        // runs.
        new Handler(Looper.getMainLooper()).post(task::onPostExecute);
    }
}
