/*
 * Drives the live player through Launcher and checks CustomStreamPlayerService's state, the play
 * screen's text, the notification's actions, audio focus, media buttons and network changes. Each
 * test launches with the setup wizard marked done and acts by clicking views, firing notification
 * intents, calling the focus listener, broadcasting intents or invoking the media session's binder
 * callback, then polls with awaitState. Some tests put their own HTTP handlers on the live hosts;
 * teardown destroys the service and routeAll restores the default routes.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.renravio.stream.StreamPlayerService;
import com.renravio.stream.StreamState;
import com.sun.net.httpserver.HttpHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.StandInServer;

/** J4: live radio from the play button, the notification, media buttons, audio focus and the network. */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest
{
    private Launcher launcher;

    @After
    public void endServiceAndRestoreTheStandIns()
    {
        launcher.service.destroy();
        StandInServer.routeAll();
    }

    @Test
    public void playPauseFromThePlayScreenAndCloseFromTheNotification() throws Exception
    {
        launch();
        awaitState(StreamState.Playing); // the play screen starts the stream
        tapPlay();
        awaitState(StreamState.Paused);
        assertEquals("Paused", text(R.id.txtPlayNowPlaying));
        tapPlay();
        awaitState(StreamState.Playing);
        // awaitState returns on the first match, so this long run and the second check are what
        // show that playback holds.
        launcher.run(3000);
        awaitState(StreamState.Playing); // the stand-in stream plays on
        assertEquals("Now playing", text(R.id.txtPlayNowPlaying));
        tapPlay();
        awaitState(StreamState.Paused);

        NotificationManager manager = (NotificationManager) launcher.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later need this channel before a notification can show.
        assertNotNull(manager.getNotificationChannel(StreamPlayerService.STREAM_CHANNEL_ID));
        ShadowNotificationManager notifications = shadowOf(manager);
        Notification notification = notifications.getNotification(StreamPlayerService.NOTIFICATION_ID);
        // While paused, the first action offers Play, so sending its intent resumes the stream.
        assertEquals("Play", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        awaitState(StreamState.Playing);

        // The notification object captured while paused is still used here; its second action
        // closes the service.
        assertEquals("Close", notification.actions[1].title.toString());
        notification.actions[1].actionIntent.send();
        launcher.run(1000);
        assertEquals(StreamState.Paused, launcher.service.get().getState());
        assertNull(notifications.getNotification(StreamPlayerService.NOTIFICATION_ID));
        assertTrue(launcher.main.get().isFinishing()); // MainActivity heard onServiceTermination
    }

    @Test
    public void focusHeadsetAndMediaButtons() throws Exception
    {
        launch();
        awaitState(StreamState.Playing);

        AudioManager audio = (AudioManager) launcher.application.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service last passed with its focus request; calling it directly plays
        // the system's part.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss mutes the music stream instead of pausing, and regaining focus unmutes
        // it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        launcher.run(500);
        assertTrue(launcher.service.get().isPlaying()); // the stream stayed loaded

        // headphones unplugged: the volume drops to a quarter
        launcher.application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        launcher.run(500);
        // Integer division: a maximum of 15 would give 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        awaitState(StreamState.Paused);
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        awaitState(StreamState.Playing);
    }

    @Test
    public void networkLossStopsAndItsReturnResumes() throws Exception
    {
        AtomicInteger streams = new AtomicInteger(); // the live stream's connections open now
        HttpHandler[] live = new HttpHandler[1];
        // route returns the handler it replaces; the lambda reads live[0] only when a request
        // comes, after the assignment, so it counts the connection and then hands it to that
        // handler. The decrement in finally brings the count back to 0 once a connection's
        // handling returns, even on an exception.
        live[0] = StandInServer.route("live.radio.example", "/", exchange ->
        {
            streams.incrementAndGet();
            try { live[0].handle(exchange); } finally { streams.decrementAndGet(); }
        });
        launch();
        awaitState(StreamState.Playing);

        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        awaitState(StreamState.Paused);
        // Waits up to 5 s of real time for every open connection to close after the network drop.
        launcher.waitFor(() -> streams.get() == 0, 5000);
        assertEquals(0, streams.get()); // the player let the stream go
        tapPlay();
        // While the network is down, a tap does not play and shows this toast.
        assertEquals("The stream could not be played. Please try again.", ShadowToast.getTextOfLatestToast());
        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING); // an attempt that fails
        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);

        // A connected network resumes playback with no tap.
        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        awaitState(StreamState.Playing);
        assertEquals("Now playing", text(R.id.txtPlayNowPlaying));
    }

    @Test
    public void wifiOnlyRefusesMobileDataAndAFailingStreamShowsPaused() throws Exception
    {
        // Set before launch so the service reads it from the start; before any Wi-Fi network is
        // set, the tap is refused.
        PreferenceUtils.setOnlyPlayOverWifi(RuntimeEnvironment.getApplication(), true);
        launch();
        tapPlay();
        assertEquals("The stream plays on Wi-Fi only. Connect to Wi-Fi or change the setting.", ShadowToast.getTextOfLatestToast());
        assertEquals(StreamState.Paused, launcher.service.get().getState());

        // on Wi-Fi it plays; the gold stream's server answers an error
        List<String> asked = new CopyOnWriteArrayList<>();
        // Answers 503 with no body (length -1) and records each requested path under this prefix.
        StandInServer.route("live.radio.example", "/ecrgold", exchange ->
        {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        // The path checked below, /ecrgoldlow.aac, is this logged URL's path.
        CommonUtils.logLastPlayed("https://live.stream-host.example/ecrgoldlow.aac", launcher.application);
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        tapPlay();
        launcher.waitFor(() -> !asked.isEmpty(), 10_000);
        assertTrue(asked.toString(), asked.contains("/ecrgoldlow.aac"));
        // After the error the service must settle in Paused and the screen must say so.
        awaitState(StreamState.Paused);
        assertEquals("Paused", text(R.id.txtPlayNowPlaying));
    }

    private void launch() throws Exception
    {
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
    }

    private void tapPlay() throws Exception
    {
        // The same button toggles play and pause, following the service's state.
        launcher.main.get().findViewById(R.id.imagePlayPlayPauseBuffering).performClick();
        launcher.run(100);
    }

    private void awaitState(StreamState state) throws Exception
    {
        // Polls at most 100 times with 100 ms of looper time each, about 10 s, then asserts; the
        // final 200 ms lets the screen catch up before callers read its text.
        for (int i = 0; i < 100 && launcher.service.get().getState() != state; i++)
        {
            launcher.run(100);
        }
        assertEquals(state, launcher.service.get().getState());
        launcher.run(200);
    }

    /** What Android does when the network changes: the active network and the connectivity broadcast. */
    private void setNetwork(int type, NetworkInfo.State state) throws Exception
    {
        // Arguments: no detailed state, the given type, subtype 0, available, and the given state.
        NetworkInfo network = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        // The active network is set before the broadcast so a receiver that asks
        // ConnectivityManager sees the same info as the extra.
        shadowOf((ConnectivityManager) launcher.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        launcher.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        launcher.run(200);
    }

    /** What Android does with a media button while the app's media session plays: hands the key to the session. */
    private void pressMediaButton(int keyCode) throws Exception
    {
        // Reads the service's private session field, then the framework session's binder callback,
        // mCbStub, which the system calls.
        MediaSessionCompat session = ReflectionHelpers.getField(launcher.service.get(), "sessionCompat");
        Object sessionCallback = ReflectionHelpers.getField((MediaSession) session.getMediaSession(), "mCbStub");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // onMediaButton is called as the system would call it: package "android", pid 0, uid 1000
        // (the system uid), the key intent, sequence 0 and no result receiver.
        ReflectionHelpers.callInstanceMethod(sessionCallback, "onMediaButton", ClassParameter.from(String.class, "android"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, button),
                ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        launcher.run(200);
    }

    private String text(int id)
    {
        // Reads text from MainActivity's views only, not from dialogs.
        return ((TextView) launcher.main.get().findViewById(id)).getText().toString();
    }
}
