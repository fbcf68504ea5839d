/*
 * Picks artist and album image URLs that suit the device's screen density, records the song as the
 * application's current one, and announces it through a local broadcast. The density name is read
 * once, when the handler is built. Process then runs each song through both URL choosers and
 * writes the chosen URLs back onto the same song object. It stores that object and sends an intent
 * carrying the artist, the title and both URLs under the public key constants.
 */
package com.miretix.jacarandafm.songs;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.songs.model.CurrentPLayingSongInfo;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.UIUtil;

public class CurrentPlayingSongEventHandler {
    private static final String TAG = "CurrentPlayingSongEventHandler";
    /**
     * Receivers register for this action and read the extras with the key constants below, so both
     * sides share one spelling.
     */
    public static final String ACTION_UPDATE_NOW_PLAYING = "com.renravio.stream.ui.ACTION_UPDATE_NOW_PLAYING";
    public static final String UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST = "com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST";
    public static final String UPDATE_NOW_PLAYING_INTENT_KEY_TITLE = "com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_TITLE";
    public static final String UPDATE_NOW_PLAYING_INTENT_KEY_ALBUM_ART_URL = "com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_ALBUM_ART_URL";
    public static final String UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST_ART_URL = "com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST_ART_URL";

    /**
     * Density bucket name such as "mdpi" or "xxhdpi". It is fixed for the handler's lifetime, so
     * both choosers read the same value for every song.
     */
    private String screenDensity;

    public CurrentPlayingSongEventHandler() {
        screenDensity = UIUtil.getDensityName(StreamApplication.getApplication());
        LogUtil.d(TAG, "Screen density for this device is: %s", screenDensity);
    }

    public void process(CurrentPLayingSongInfo currentPlayingEvent) {
        // A null song stops here with only a warning: nothing is stored and no broadcast is sent.
        if (currentPlayingEvent == null) {
            LogUtil.w(TAG, "Null NowPlayingEvent received. Unable to process.");
            return;
        }

        LogUtil.d(TAG, "About to process current playing song. %s", currentPlayingEvent);

        // decide on the size image to use when updating the screen
        String artistArtUrl = getArtistArtUrlForScreenDensity(currentPlayingEvent);
        LogUtil.d(TAG, "Url to be used to retrieve artist art: %s", artistArtUrl);

        String albumArtUrl = getAlbumArtUrlForScreenDensity(currentPlayingEvent);
        LogUtil.d(TAG, "Url to be used to retrieve album art: %s", albumArtUrl);

        // keep this in memory
        currentPlayingEvent.artistArtUrl = artistArtUrl;
        currentPlayingEvent.albumArtUrl = albumArtUrl;

        StreamApplication.setCurrentSongInfo(currentPlayingEvent);

        sendUpdateNowPlayingBroadcast(currentPlayingEvent, artistArtUrl, albumArtUrl);
    }

    private String getArtistArtUrlForScreenDensity(CurrentPLayingSongInfo currentPlayingEvent) {
        // Worked case: "xxhdpi" falls in the large group and returns artistArtLarge, while a name
        // outside both groups, such as "hdpi", takes the default medium URL. The grouping matches
        // the album chooser, so both images come at the same size.
        switch (screenDensity) {
            case "ldpi":
            case "mdpi":
                return currentPlayingEvent.artistArtSmall;

            case "xhdpi":
            case "xxhdpi":
            case "xxxhdpi":
                return currentPlayingEvent.artistArtLarge;

            default:
                return currentPlayingEvent.artistArtMedium;
        }
    }

    private String getAlbumArtUrlForScreenDensity(CurrentPLayingSongInfo currentPlayingEvent) {
        switch (screenDensity) {
            case "ldpi":
            case "mdpi":
                return currentPlayingEvent.albumArtSmall;

            case "xhdpi":
            case "xxhdpi":
            case "xxxhdpi":
                return currentPlayingEvent.albumArtLarge;

            default:
                return currentPlayingEvent.albumArtMedium;
        }
    }

    private void sendUpdateNowPlayingBroadcast(CurrentPLayingSongInfo currentPlayingEvent, String artistArtUrl,
                                               String albumArtUrl) {
        LogUtil.d(TAG,
                  "Building intent to update the ui with the now playing information. " +
                          "action=[%s] artist=[%s] title=[%s] artistArtUrl=[%s] albumArtUrl=[%s]",
                  ACTION_UPDATE_NOW_PLAYING, currentPlayingEvent.artist, currentPlayingEvent.title,
                  artistArtUrl, albumArtUrl);

        // The extras hold only the resolved URLs, not every size, so receivers need no density
        // logic.
        Intent i = new Intent(ACTION_UPDATE_NOW_PLAYING);
        i.putExtra(UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST, currentPlayingEvent.artist);
        i.putExtra(UPDATE_NOW_PLAYING_INTENT_KEY_TITLE, currentPlayingEvent.title);
        i.putExtra(UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST_ART_URL, artistArtUrl);
        i.putExtra(UPDATE_NOW_PLAYING_INTENT_KEY_ALBUM_ART_URL, albumArtUrl);

        LogUtil.d(TAG, "Sending intent.");
        // The local broadcast manager delivers the intent only to receivers registered inside this
        // app's process.
        LocalBroadcastManager.getInstance(StreamApplication.getApplication())
                             .sendBroadcast(i);
    }
}
