/*
 * Looks up cover art for a song through the iTunes search service and returns a large image URL,
 * or an empty string when nothing usable is found. getAlbumArt filters out some tracks first.
 * executeGet builds the query with addParams and reads the whole response. It hands a 200 body to
 * getDataFromResponse, which takes the artwork URL of the first result.
 */
package com.renravio.stream;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtUtil {
    private final static String searchURL = "http://itunes.apple.com/search?";

    public static String getAlbumArt(Song songObject) {
        String url = "";

        // Skips the network call for blank or whitespace-only track titles and for titles that
        // contain one fixed name, matched without regard to case; both cases return the empty
        // string.
        if (songObject.track.toUpperCase().contains("BARNEY SIMON")
                || songObject.track.trim().compareTo("") == 0) {
            return url;
        }


        url = executeGet(songObject);

        return url;
    }

    private static String executeGet(Song songObject) {
        String url = "";
        HttpURLConnection con = null;
        try {
            url = searchURL + addParams(songObject);
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            InputStream in = new BufferedInputStream(con.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            int respondeCode = con.getResponseCode();
            if (respondeCode == HttpURLConnection.HTTP_OK) {
                String response = sb.toString();
                url = getDataFromResponse(response);
            } else {
                url = "Server returned code: "+ respondeCode;
            }

        } catch (Exception error) {
            Log.e("Error", String.valueOf(error));
            url = "";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return url;
    }

    private static String addParams(Song songObject) {
        return "term=" + URLEncoder.encode(songObject.track + " " + songObject.artist)  + "&media=music&limit=1";
    }

    private static String getDataFromResponse(String response) throws JSONException {
        String url = "";
        if (new JSONObject(response).getInt("resultCount") > 0) {
            url = new JSONObject(response).getJSONArray("results").getJSONObject(0).getString("artworkUrl100");
            // Swaps the size token in the artwork URL to ask for a larger image, so a path ending
            // 100x100bb.jpg becomes one ending 1200x1200bb.jpg; a URL without that token is
            // returned unchanged.
            url = url.replace("100x100", "1200x1200");

        }
        return url;
    }
}
