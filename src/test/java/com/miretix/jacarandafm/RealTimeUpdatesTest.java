/*
 * Launches the app with the wizard done, waits until it has subscribed to the station's Pusher
 * channel, then triggers events through PusherServer and checks the play screen, the talking-point
 * view and notifications. Every event is sent on CHANNEL and named EVENT plus a kind such as
 * metadataupdate, showupdate, recordenable or recorddisable. The count PusherServer.trigger
 * returns is used as the number of subscribers an event reached: above zero means the app has
 * subscribed, and a drop after the service ends means it has disconnected. After each test the
 * topic is ended and the service destroyed.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miretix.jacarandafm.util.PreferenceUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.PusherServer;
import stubs.server.TalkingPoints;

/** J16: Pusher events triggered on the stand-in update the play screen; a talking point in the background posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeUpdatesTest
{
    private static final String CHANNEL = "JACARANDAFM";
    private static final String EVENT = "io.miretix.audiostream.";
    /**
     * Tag of the talking-point notification; the notification id is the topic's id, which is why
     * the lookups use 7 and 9.
     */
    private static final String NOTIFICATION_TAG = "TalkingPointEventHandler";
    private Launcher launcher;

    @After
    public void endTopicAndService()
    {
        // Ends any topic set through TalkingPoints so that a later test does not find it on air at
        // launch.
        TalkingPoints.endTopic();
        launcher.service.destroy();
    }

    @Test
    public void eventsTriggeredOnTheStandInChangeThePlayScreen() throws Exception
    {
        launchSubscribed();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "Subscription to \"TalkingPoints\" succeeded".equals(log.msg)));
        // The payload carries only artist and title, and the screen must show both from it alone.
        PusherServer.trigger(CHANNEL, EVENT + "metadataupdate", "{\"artist\":\"Pushed Artist\",\"title\":\"Pushed Song\"}");
        launcher.waitFor(() -> "Pushed Song".equals(text(R.id.textPlaySongTitle)), 10_000);
        assertEquals("Pushed Artist", text(R.id.textPlayArtist));
        assertEquals("Pushed Song", text(R.id.textPlaySongTitle));

        // a show update means no song is on air: the show's name takes the song's place
        String show = "{\"title\":\"Pushed Show\",\"start\":\"00:00:00\",\"end\":\"23:59:59\",\"images\":{\"android\":{}}}";
        // Both entries span 00:00:00 to 23:59:59, so now is on air at any time of day.
        PusherServer.trigger(CHANNEL, EVENT + "showupdate", "{\"now\":" + show + ",\"next\":" + show + "}");
        launcher.waitFor(() -> "Pushed Show".equals(text(R.id.textPlayArtist)), 10_000);
        assertEquals("Pushed Show", text(R.id.textPlayArtist));
        // a show over midnight that has ended gives way to the next
        String ended = "{\"title\":\"Ended Show\",\"start\":\"23:59:59\",\"end\":\"00:00:00\",\"images\":{\"android\":{}}}";
        // Start 23:59:59 and end 00:00:00 is a show over midnight covering only the last second of
        // the day, so at other times it has ended and next, renamed Next Show by the replace, is
        // shown.
        PusherServer.trigger(CHANNEL, EVENT + "showupdate", "{\"now\":" + ended + ",\"next\":" + show.replace("Pushed", "Next") + "}");
        launcher.waitFor(() -> "Next Show".equals(text(R.id.textPlayArtist)), 10_000);
        assertEquals("Next Show", text(R.id.textPlayArtist));

        // the service's end disconnects it from Pusher
        int reached = PusherServer.trigger(CHANNEL, EVENT + "unknown", "{}");
        launcher.service.destroy();
        // Triggers until the count falls below reached, the number of subscribers before the
        // destroy; one more trigger must then reach exactly one fewer, the subscription the
        // service held.
        launcher.waitFor(() -> PusherServer.trigger(CHANNEL, EVENT + "unknown", "{}") < reached, 10_000);
        assertEquals(reached - 1, PusherServer.trigger(CHANNEL, EVENT + "unknown", "{}"));
    }

    @Test
    public void talkingPointStartShowsTheTopicAndItsEndRemovesIt() throws Exception
    {
        launchSubscribed();
        View topic = launcher.main.get().findViewById(R.id.controlNotification);
        // Topic id 7 is also the notification id looked up below.
        PusherServer.trigger(CHANNEL, EVENT + "recordenable", topic(7, "Your best road trip?"));
        launcher.waitFor(() -> topic.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, topic.getVisibility());
        assertEquals("Your best road trip?", text(R.id.txtTopic));
        assertNull(notifications().getNotification(NOTIFICATION_TAG, 7)); // in the foreground only the screen shows it

        // endTopic returns the payload that ends the topic, which is pushed as recorddisable; the
        // view becomes INVISIBLE, not GONE.
        PusherServer.trigger(CHANNEL, EVENT + "recorddisable", TalkingPoints.endTopic());
        launcher.waitFor(() -> topic.getVisibility() == View.INVISIBLE, 10_000);
        assertEquals(View.INVISIBLE, topic.getVisibility());
    }

    @Test
    public void aRepeatedTalkingPointDoesNotBringBackADismissedTopic() throws Exception
    {
        launchSubscribed();
        View topic = launcher.main.get().findViewById(R.id.controlNotification);
        // One payload is sent twice, so the repeat carries the same id as the topic dismissed in
        // between.
        String event = topic(8, "Who makes the best coffee?");
        PusherServer.trigger(CHANNEL, EVENT + "recordenable", event);
        launcher.waitFor(() -> topic.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, topic.getVisibility());
        launcher.main.get().findViewById(R.id.imgCloseTalkingPointNotification).performClick();
        // A second of running lets the close finish before the visibility check.
        launcher.run(1000);
        assertEquals(View.INVISIBLE, topic.getVisibility());

        // the repeat is handled before the song pushed after it
        PusherServer.trigger(CHANNEL, EVENT + "recordenable", event);
        // The song is a marker: once its title shows, the repeat sent before it has been handled,
        // so the INVISIBLE check below cannot come too early.
        PusherServer.trigger(CHANNEL, EVENT + "metadataupdate", "{\"artist\":\"Later Artist\",\"title\":\"Later Song\"}");
        launcher.waitFor(() -> "Later Song".equals(text(R.id.textPlaySongTitle)), 10_000);
        assertEquals("Later Song", text(R.id.textPlaySongTitle));
        assertEquals(View.INVISIBLE, topic.getVisibility());
    }

    @Test
    public void talkingPointInTheBackgroundPostsANotificationThatOpensTheAppAndIsCleared() throws Exception
    {
        launchSubscribed();
        // Pausing and stopping puts the activity in the background, where a talking point is
        // posted as a notification.
        launcher.main.pause().stop();
        PusherServer.trigger(CHANNEL, EVENT + "recordenable", topic(9, "Your first concert?"));
        launcher.waitFor(() -> notifications().getNotification(NOTIFICATION_TAG, 9) != null, 10_000);
        Notification notification = notifications().getNotification(NOTIFICATION_TAG, 9);
        assertEquals("Your first concert?", shadowOf(notification).getContentText());

        // Sending the content intent starts an activity, which is read back from the application's
        // started activities.
        notification.contentIntent.send();
        Intent opened = shadowOf(launcher.application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent is delivered to the existing activity through restart and newIntent;
        // after 500 ms no notification may remain and the topic view must be on screen.
        launcher.main.restart().newIntent(opened).resume();
        launcher.run(500);
        assertEquals(0, notifications().size());
        assertTrue(launcher.main.get().findViewById(R.id.controlNotification).isShown());
    }

    private void launchSubscribed() throws Exception
    {
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
        // the app has subscribed to the station's channel once an event on it reaches the app
        launcher.waitFor(() -> PusherServer.trigger(CHANNEL, EVENT + "unknown", "{}") > 0, 10_000);
    }

    private static String topic(int id, String name)
    {
        // Whole seconds, with a window from 60 s before now to 3600 s after, keep the topic on air
        // for the test; setTopic returns the payload that the callers push.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return TalkingPoints.setTopic(id, name, "Answer", now.minusSeconds(60), now.plusSeconds(3600));
    }

    private String text(int id)
    {
        // Casts to TextView, so only text views' ids suit it.
        return ((TextView) launcher.main.get().findViewById(id)).getText().toString();
    }

    private ShadowNotificationManager notifications()
    {
        // Shadow of the system notification manager, read for the tagged notification and for the
        // count left.
        return shadowOf((NotificationManager) launcher.application.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
