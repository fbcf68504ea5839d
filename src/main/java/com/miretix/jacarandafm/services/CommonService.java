/*
 * Holds a shared static MediaPlayer and loads the current weather icon. setCurrentWeatherIcon
 * requests the given URL asynchronously, reads the current_weather_icon string from the JSON reply
 * and hands it to ExternalImageDownload, which fills the supplied ImageView.
 */
package com.miretix.jacarandafm.services;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miretix.jacarandafm.ExternalImageDownload;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.util.LogUtil;

public class CommonService {

    public static MediaPlayer player;

    public void setCurrentWeatherIcon(String url, final ImageView imageView){
        LogUtil.d("setCurrentWeatherIcon", "Setting current weather icon");
        AsyncHttp.executeAsync(url, new AsyncRequestCompletedCallback() {
            String picUrl;
            @Override
            public void onSuccessful(int statusCode, final String response) {
                // The substring test skips parsing when the key is absent, so the JSON is parsed
                // only when the response text contains the key.
                if (response != null && response.contains("current_weather_icon")) {
                    JsonObject weatherData = new Gson().fromJson(response, JsonObject.class);
                    picUrl=weatherData.get("current_weather_icon").getAsString();
                    new ExternalImageDownload(imageView).execute(picUrl);
                }
            }

            @Override
            public void onFailed(int statusCode, String response) {
                LogUtil.e("setCurrentWeatherIcon", response, statusCode);
            }

            @Override
            public void onFailed() {

            }
        });

    }

    /**
     * Each call replaces the static player with a new instance and returns it, so later readers of
     * the field see the instance created last.
     */
    public static MediaPlayer customPlayer(){
        player = new MediaPlayer();
        return player;
    }
}
