package com.miretix.jacarandafm.services;

import android.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CompetitionsService {
    /**
     * Returns the body text, or null on a non-2xx status or any exception; the second argument is
     * the "user:password" sent as HTTP basic auth.
     */
    public static String getCompetionsResponse(String url, String credentials) {
        String result = null;

        // A new client is built per call, so no connection pool is shared between calls.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP))
                .build();

        try {
            // execute blocks, so this must not run on the main thread.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful())
                return null;
            result = response.body().string();
        } catch (Exception e) {
        }

        return result;
    }
}
