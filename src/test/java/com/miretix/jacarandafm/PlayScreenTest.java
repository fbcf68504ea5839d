/*
 * Drives MainActivity's play screen under Robolectric against routes that StandInServer serves,
 * with song and votes in OnAir and conditions in Weather. It checks the song, the show, votes, the
 * weather icon and the two traffic sheets. Each test starts through launchConsenting, which marks
 * the wizard done, launches through Launcher, accepts the consent dialog if it shows and waits
 * until the service plays; view and text then read widgets of the launched activity. The tests
 * change static state such as routes, Weather.conditions, OnAir and ShadowMediaPlayer providers,
 * so the @After method puts routes and conditions back after each test.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonPrimitive;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.adapters.MetaDataDateTypeAdapter;
import com.miretix.jacarandafm.songs.CurrentPlayingSongRetriever;
import com.miretix.jacarandafm.traffic.HuaweiTrafficBottomSheetActivity;
import com.miretix.jacarandafm.traffic.TrafficBottomSheetActivity;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.weather.WeatherWebActivity;
import com.sun.net.httpserver.HttpHandler;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.OnAir;
import stubs.server.StandInServer;
import stubs.server.Weather;

/** J5 to J9: the play screen's song, show, votes, weather and traffic from the stand-ins, after its pre-roll. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest
{
    private Launcher launcher;

    /**
     * Runs after each test, failed ones included; routes, weather conditions and the service are
     * static or shared, so without this a later test would start with a replaced route or rain.
     */
    @After
    public void endServiceAndRestoreTheStandIns()
    {
        launcher.service.destroy();
        StandInServer.routeAll();
        Weather.conditions = "sunny";
    }

    @Test
    public void songAndShowAreShownAfterThePreRollAndNothingOnAirShowsTheShowInstead() throws Exception
    {
        OnAir.play("Screen Artist", "Screen Song");
        String show = "Set Show";
        // A show spanning 00:00:00 to 23:59:59 is on air at any time of day the test runs; the
        // same map is served as both now and next.
        Map<String, Object> onNow = Map.of("id", 1, "title", show, "start", "00:00:00", "end", "23:59:59",
                "summary", show, "mobile_summary", show, "images", Map.of("android", Map.of()));
        // Replaces the on-air endpoint for this test only; the @After routeAll call undoes it.
        StandInServer.route("www.radio-station.example", "/api/v1/on_air/",
                exchange -> StandInServer.sendJson(exchange, Map.of("now", onNow, "next", onNow)));
        CurrentPlayingSongRetriever.setIsRequestCompleted(true); // the screen's song poll answered before the start-up actions
        launchConsenting();
        // Song and show come from separate requests, so both must have arrived before the asserts
        // below read them.
        launcher.waitFor(() -> "Screen Song".equals(text(R.id.textPlaySongTitle)) && show.equals(text(R.id.txtPlayShowName)), 10_000);
        assertEquals("Screen Artist", text(R.id.textPlayArtist));
        assertEquals("Screen Song", text(R.id.textPlaySongTitle));
        assertEquals(show, text(R.id.txtPlayShowName));
        // The background image's tag holds its source, whose name joins artist and title in lower
        // case with hyphens: "Screen Artist" and "Screen Song" give
        // artist-screen-artist-screen-song.
        assertTrue(String.valueOf(view(R.id.imagePlayBackground).getTag()).contains("artist-screen-artist-screen-song"));
        // the pre-roll was asked for and had no ad, so the stream started
        assertFalse(ShadowLog.getLogsForTag("TritonAds").isEmpty());
        assertTrue(launcher.service.get().isPlaying());

        // With artist and title cleared, the next refresh finds no song, and the show name takes
        // the artist's place; the pause and resume cycle comes before the wait for that refresh.
        OnAir.play(null, null);
        launcher.main.pause().resume();
        // the play screen's refresh runs every 5 s of real time
        launcher.waitFor(() -> show.equals(text(R.id.textPlayArtist)), 10_000);
        assertEquals(show, text(R.id.textPlayArtist));
        // With no song on air, the application-wide song info is cleared rather than kept from
        // before.
        assertNull(StreamApplication.getCurrentSongInfo());
        // the service hears of the show too: the lock screen's song becomes the show
        launcher.waitFor(() -> launcher.service.get().getCurrentSong() != null && show.equals(launcher.service.get().getCurrentSong().track), 10_000);
        assertEquals(show, launcher.service.get().getCurrentSong().track);

        // a tap with no service connection is ignored
        shadowOf(launcher.application).getBoundServiceConnections().forEach(connection -> connection.onServiceDisconnected(null));
        view(R.id.imagePlayPlayPauseBuffering).performClick();
        assertTrue(launcher.service.get().isPlaying());

        // six fraction digits are microseconds, in the song's and the pushed song's dates
        assertEquals(Instant.parse("2020-01-01T10:00:00.250Z"), new DateTypeAdapter(DateTypeAdapter.DEFAULT_DATE)
                .deserialize(new JsonPrimitive("2020-01-01T10:00:00.250000+0000"), Date.class, null).toInstant());
        // Unlike the first adapter, this one reads a string with no offset, and the result is two
        // hours earlier in UTC: 10:00:05.250000 becomes 08:00:05.250Z, the six digits still
        // counting as 250 ms.
        assertEquals(Instant.parse("2020-01-01T08:00:05.250Z"), new MetaDataDateTypeAdapter()
                .deserialize(new JsonPrimitive("2020-01-01T10:00:05.250000"), Date.class, null).toInstant());
    }

    @Test
    public void likeAndDislikeReachTheStandInAndTheLastChoiceIsKept() throws Exception
    {
        OnAir.play("Vote Artist", "Vote Song");
        launchConsenting();
        // Cleared after launch so nothing queued during start-up is taken for the vote of the taps
        // below.
        OnAir.votes.clear();
        View like = view(R.id.imagePlayLike), dislike = view(R.id.imagePlayDislike);
        like.performClick();
        // Waits up to 5 s for the request that the like tap sends; the map holds the fields the
        // server saw, the request's scheme among them.
        Map<String, String> vote = OnAir.votes.poll(5, TimeUnit.SECONDS);
        assertEquals("like", vote.get("vote"));
        assertEquals("Vote Artist", vote.get("artist"));
        assertEquals("Vote Song", vote.get("title"));
        assertNull(vote.get("id")); // not signed in: no CAS id
        assertEquals("https", vote.get("scheme"));
        // Runs the app for 2 s so the vote's response is handled before the button state is read.
        launcher.run(2000);
        assertFalse(like.isEnabled()); // the same vote cannot be sent again

        dislike.performClick();
        assertEquals("dislike", OnAir.votes.poll(5, TimeUnit.SECONDS).get("vote"));
        // The last choice must outlast a pause and resume: dislike stays disabled, and like, the
        // earlier choice, is enabled again.
        launcher.main.pause().resume();
        launcher.run(2000);
        assertFalse(dislike.isEnabled());
        assertTrue(like.isEnabled());
    }

    @Test
    public void weatherAndTrafficOpenTheirScreensAndAFailedTrafficRequestHidesTheBulletin() throws Exception
    {
        // the host plays no audio unless told how long it is: the stand-in's bulletins last 10 s
        List<DataSource> heardHalfWay = new CopyOnWriteArrayList<>();
        // Every source gets 10 000 ms of length and a callback at 5 000 ms that records its
        // DataSource, so a listed source proves playback got half-way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo audio = new ShadowMediaPlayer.MediaInfo(10_000, 0);
            audio.scheduleEventAtOffset(5_000, (player, shadow) -> heardHalfWay.add(source));
            return audio;
        });
        Weather.conditions = "rain";
        launchConsenting();
        MainActivity main = launcher.main.get();
        // the icon of the stand-in's conditions: a one-colour image whose colour comes from its path
        ImageView weather = (ImageView) view(R.id.imagePlayWeather);
        // The OR sets the alpha byte to 0xFF so the value can equal an opaque pixel as getPixel
        // reports it in ARGB; the hash's own top byte is overwritten.
        int rain = 0xFF000000 | "/images/weather-rain.png".hashCode();
        // The icon's image loads after launch, so this waits until the bitmap is in place before
        // its pixel is compared.
        launcher.waitFor(() -> weather.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) weather.getDrawable()).getBitmap().getPixel(0, 0) == rain, 10_000);
        assertEquals(rain, ((BitmapDrawable) weather.getDrawable()).getBitmap().getPixel(0, 0));
        weather.performClick();
        WeatherWebActivity page = Launcher.open(main, WeatherWebActivity.class);
        WebView web = page.findViewById(R.id.wvWeather);
        assertEquals(page.getString(R.string.weatherUrl) + "?size=minimal", shadowOf(web).getLastLoadedUrl());
        assertEquals("ANDROID", shadowOf(web).getLastAdditionalHttpHeaders().get("NATIVE"));

        View dot = view(R.id.traffic_notification_circle);
        // The dot is visible while the traffic route answers normally; the 503 route further down
        // must make it GONE.
        assertEquals(View.VISIBLE, dot.getVisibility());
        view(R.id.imageTraffic).performClick();
        TrafficBottomSheetActivity sheet = Launcher.open(main, TrafficBottomSheetActivity.class);
        View play = sheet.findViewById(R.id.rewindItemPlayStop);
        play.performClick();
        launcher.run(1000);
        // The bulletin URL reaches the sheet in its intent under PlayFragment.KEY_TRAFFIC_URL; the
        // provider's list must hold the DataSource built from that same URL, so the sheet played
        // the bulletin it was given.
        String bulletin = sheet.getIntent().getStringExtra(PlayFragment.KEY_TRAFFIC_URL);
        assertTrue(bulletin, bulletin.contains("/audio/traffic-"));
        assertTrue(heardHalfWay.contains(DataSource.toDataSource(sheet, Uri.parse(bulletin))));

        // without Play services the Huawei sheet: a network error, then play again; turning the screen releases it
        List<MediaPlayer> halfWay = new CopyOnWriteArrayList<>();
        AtomicInteger players = new AtomicInteger();
        // getAndIncrement makes only player number 0 fail, with an IO error at 1 000 ms; every
        // player records itself at 5 000 ms, so the retry's player can be found.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo audio = new ShadowMediaPlayer.MediaInfo(10_000, 0);
            if (players.getAndIncrement() == 0)
            {
                audio.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            audio.scheduleEventAtOffset(5_000, (player, shadow) -> halfWay.add(player));
            return audio;
        });
        // the host's players refuse a call in the wrong state, as Android's do (start after an error)
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The property is set only around this tap, so it is this tap that opens the sheet used
        // without Play services; clearing it at once keeps later taps on the default sheet.
        System.setProperty("stub.gms", "false");
        view(R.id.imageTraffic).performClick();
        System.clearProperty("stub.gms");
        ActivityController<HuaweiTrafficBottomSheetActivity> huawei = Robolectric.buildActivity(
                HuaweiTrafficBottomSheetActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The first tap plays into the error at 1 s, and the second, 2 s later, starts again; 6 s
        // more takes the new player past its 5 s mark.
        huawei.get().findViewById(R.id.rewindItemPlayStop).performClick();
        launcher.run(2000);
        huawei.get().findViewById(R.id.rewindItemPlayStop).performClick();
        launcher.run(6000);
        assertFalse(halfWay.isEmpty());
        // Recreating the activity, as turning the screen does, must release the player that
        // reached half-way, leaving it in END.
        huawei.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(halfWay.get(0)).getState());

        String host = "mobile-api.radiostation.example", path = "/api/v1/rewind/traffic/";
        // The handler that route returns is routed back in the finally block, so the 503 answer
        // cannot leak past this test even when an assert fails.
        HttpHandler traffic = StandInServer.route(host, path, exchange -> {
            // A length of -1 sends the 503 with no body, so every traffic request now fails.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        try
        {
            // After the resume the traffic request is answered 503, and a second later the dot
            // must be gone.
            launcher.main.pause().resume();
            launcher.run(1000);
            assertEquals(View.GONE, dot.getVisibility());
            while (shadowOf(main).getNextStartedActivity() != null) ; // what the sheet's map asked for (location)
            view(R.id.imageTraffic).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
            // The failed request must not leave the traffic button disabled: it stays clickable
            // though the tap opened nothing.
            assertTrue(view(R.id.imageTraffic).isClickable()); // the tap that opened nothing leaves it tappable
        }
        finally
        {
            StandInServer.route(host, path, traffic);
        }
    }

    /** Starts the app and allows the ad consent dialog, as a user does on the first start. */
    private void launchConsenting() throws Exception
    {
        // Set before Launcher.launch so the start already sees the wizard as completed.
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
        // getLatestDialog gives null when no dialog was made, and the dialog may already be
        // closed, so the positive button is pressed only on a showing dialog.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing())
        {
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // the delayed start asks for the pre-roll, whose "no ad" starts the stream
        launcher.waitFor(() -> launcher.service.get().isPlaying(), 20_000);
    }

    /**
     * Looks the id up in the launched MainActivity; findViewById gives null for an id not in its
     * view tree.
     */
    private View view(int id)
    {
        return launcher.main.get().findViewById(id);
    }

    /**
     * Casts to TextView, so it suits only text views' ids, and returns their current text as a
     * String.
     */
    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }
}
