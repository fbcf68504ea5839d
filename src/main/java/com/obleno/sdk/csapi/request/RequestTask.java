package com.obleno.sdk.csapi.request;

/**
 * An ad request in two halves: the fetch on a worker thread, then the report on the main thread.
 */
public interface RequestTask {
    void doInBackground();

    /**
     * Called on the main thread, only after doInBackground has returned.
     */
    void onPostExecute();
}
