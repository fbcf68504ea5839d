/*
 * Sends a like or dislike for a song as an HTTPS POST and passes the parsed reply to the caller's
 * callback. The two public methods differ only in the flag they pass to one shared method. That
 * method appends the path segments, adds an id query parameter when a login is reported, builds
 * the URL and posts it asynchronously. Path segments and query parameters build up in the
 * inherited HttpRestApiCall state, so they have to be added before buildUrl is called.
 */
package com.miretix.jacarandafm.likedislike;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.facebook.FacebookUtils;
import com.miretix.jacarandafm.google.GoogleUtils;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.http.HttpRestApiCall;
import com.miretix.jacarandafm.likedislike.callback.LikeDislikeResponseCallback;
import com.miretix.jacarandafm.likedislike.model.LikeDislikeResponse;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * This wraps an HTTP POST request and provides the necessary functionality to make
 * a Like/Dislike request.
 *
 */
public class LikeDislikeRequest extends HttpRestApiCall {

    public static final String TAG = "LikeDislikeRequest";
    private static final String httpHost = "mobile-api.station.example";
    private static final String httpSongPathSegment = "song";
    public static final String httpLikePathSegment = "like";
    public static final String httpDislikePathSegment = "dislike";


    public LikeDislikeRequest() {
        super(HttpScheme.Https, httpHost);
    }

    public void performSongLikeAsync(String stationName, String artist, String song, final LikeDislikeResponseCallback callback) {

        performSongLikeOrDislike(stationName, artist, song, true, callback);
    }

    public void performSongDislikeAsync(String stationName, String artist, String song, final LikeDislikeResponseCallback callback) {

        performSongLikeOrDislike(stationName, artist, song, false, callback);
    }

    /**
     * An empty or null body counts as success with a null response. A body that fails to parse is
     * reported through onFailed. Both transport failure callbacks also map to onFailed, and the
     * status code is not passed on.
     */
    private void performSongLikeOrDislike(String stationName, String artist, String song, boolean like, final LikeDislikeResponseCallback callback) {

        addPathSegments(stationName, artist, song, like);

        // The id query parameter is added only when FacebookUtils or GoogleUtils reports a login;
        // otherwise the request is sent without it.
        if (FacebookUtils.isLoggedInToFacebook() || GoogleUtils.isLoggedInToGoogle()) {
            long id = CasManager.getInstance().getCasId();
            addQueryParameter("id", String.valueOf(id));
        }

        final HttpUrl httpUrl = buildUrl();
        AsyncHttp.executeAsyncPost(httpUrl, new AsyncRequestCompletedCallback() {

            @Override
            public void onSuccessful(int responseCode, String responseJson) {

                LogUtil.d(TAG, "LikeDislikeRequest completed. code=[%d] url=[%s] json=[%s]", responseCode, httpUrl, responseJson);
                if (TextUtils.isEmpty(responseJson)){
                    LogUtil.d(TAG, "Json is null for the LikeDislikeRequest response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);
                } else {
                    try {
                        // Gson is built with a DateTypeAdapter so the created_at field is read
                        // with LIKE_DISLIKE_DATE_FORMAT instead of Gson's default date handling.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.LIKE_DISLIKE_DATE_FORMAT))
                                .create();
                        LikeDislikeResponse likeDislikeResponse = gson.fromJson(responseJson, LikeDislikeResponse.class);
                        callback.onSuccessful(likeDislikeResponse);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Error when trying to parse the json. json=[%s]", e , responseJson);
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }

            @Override
            public void onFailed(int httpResponseCode, String responseContentAsString) {
                callback.onFailed();
            }
        });
    }

    /**
     * Appends the song segment, then station, artist, song title, and finally like or dislike, in
     * that order. Artist and song must be non-null, because URLEncoder.encode is called on them
     * directly.
     */
    private void addPathSegments(String stationName, String artist, String song, boolean like) {

        String artistEncoded = "";
        String songEncoded = "";

        try {
            // URLEncoder produces form encoding, where a space becomes '+', so each '+' is
            // replaced with %20 for use in a path; for example "Guns N Roses" becomes
            // "Guns%20N%20Roses". A literal plus in the input is already encoded as %2B, so the
            // replace leaves it alone.
            artistEncoded = URLEncoder.encode(artist,"UTF-8").replace("+", "%20");
            songEncoded = URLEncoder.encode(song,"UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "Error when url encoding the artist and the song. artist=[%s] song=[%s]", artist, song);
        }

        addPathSegment(httpSongPathSegment);
        addPathSegment(stationName);
        addPathSegment(artistEncoded);
        addPathSegment(songEncoded);
        addPathSegment(like ? httpLikePathSegment : httpDislikePathSegment);
    }
}
