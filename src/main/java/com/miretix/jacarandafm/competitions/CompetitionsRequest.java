/*
 * Fetches one page of competitions on a background AsyncTask, then parses it with Gson on the main
 * thread before calling back. The body field carries the raw text from doInBackground to
 * onPostExecute. The "competitions" array becomes the items list, and the top-level object fills
 * the other fields of CompetitionsResponse. Parse errors and an empty array both end in onFailed,
 * so onSuccessful only ever receives a response with at least one item.
 */
package com.miretix.jacarandafm.competitions;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.competitions.callback.CompetitionsResponseCallback;
import com.miretix.jacarandafm.competitions.model.CompetitionItem;
import com.miretix.jacarandafm.competitions.model.CompetitionsResponse;
import com.miretix.jacarandafm.http.HttpRestApiCall;
import com.miretix.jacarandafm.services.CompetitionsService;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CompetitionsRequest  extends HttpRestApiCall {

    public static final String TAG = "CompetitionsRequest";
    /**
     * Written on the worker thread and read in onPostExecute. The fragment creates a new
     * CompetitionsRequest for every fetch, so each request gets its own body.
     */
    String body;

    // rest api specific values.
    private static final String HTTP_API_PATH_SEGMENT = "api";
    public static final String HTTP_COMPETITIONS_PATH_SEGMENT = "competitions";

    private static final String HTTP_VERSION_PATH_SEGMENT = "v1";

    public CompetitionsRequest() {
        super(HttpScheme.Http, "www.radiostation.example");
    }

    /**
     * Performs an asynchronous request to retrieve the Competitions.
     * @param completeUrl The endpoint.
     * @param authentication The authentication key.
     * @param callback the callback to handle response and/or errors.
     */

    public void performRequestAsync(final String completeUrl, final String authentication, final String pageQuery, final CompetitionsResponseCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A non-empty pageQuery is joined with "?", so "page=2" turns the url U into
                // U?page=2. An empty query sends U unchanged.
                body = CompetitionsService.getCompetionsResponse(pageQuery.isEmpty() ? completeUrl : completeUrl + "?" + pageQuery, authentication);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                try {
                    // A null or non-object body throws here, and the catch below turns that into
                    // onFailed.
                    JsonObject object = new JsonParser().parse(body).getAsJsonObject();
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.COMPETITIONS_FORMAT))
                            .create();
                    // The array is parsed on its own, and its result overwrites whatever Gson put
                    // into items from the whole object. If "competitions" is missing, the array
                    // comes back null, Arrays.asList throws, and the catch reports failure.
                    CompetitionItem[] competitionItem = gson.fromJson(object.getAsJsonArray("competitions"), CompetitionItem[].class);
                    CompetitionsResponse competitionsResponse = gson.fromJson(object, CompetitionsResponse.class);
                    competitionsResponse.items = new ArrayList<CompetitionItem>(Arrays.asList(competitionItem));
                    // items cannot be null here, so in practice only an empty array leads to
                    // onFailed.
                    if (competitionsResponse.items == null || competitionItem.length == 0) {
                        callback.onFailed();
                    } else {
                        callback.onSuccessful(competitionsResponse);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Error when trying to parse the json.", e);
                    callback.onFailed();
                }
            }
        }.execute();
    }

    /**
     * Appends URI path segments to indicate which resource to consult on the remote Rest API,
     * based on the local Rest API configuration details.
     */
    private void addPathSegments() {
        // Note: Order is *very* important.
        addPathSegment(HTTP_API_PATH_SEGMENT);
        // Uses the addPathSegment inherited from HttpRestApiCall, producing api/v1/competitions in
        // that order.
        addPathSegment(HTTP_VERSION_PATH_SEGMENT);
        addPathSegment(CompetitionsRequest.HTTP_COMPETITIONS_PATH_SEGMENT);
    }
}
