/*
 * Exercises the talking-point flow from the play screen into RecordActivity: sign-in through CAS,
 * the microphone permission, the terms dialog, recording by holding the record button, playback,
 * deletion, and the upload to S3Server with its registration in TalkingPoints. Recording goes
 * through ShadowMicrophone, set in @Config. @Before resets the CAS session, clears registrations
 * and marks the wizard done; @After ends the topic, clears S3Server's refuse and hold settings,
 * releasing any held upload, and destroys the service. The helpers read views from whichever
 * fragment fills R.id.cntRecord, so each lookup follows the record screen's fragment changes.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.record.DeleteRecordingFragment;
import com.miretix.jacarandafm.record.PlayRecordingFragment;
import com.miretix.jacarandafm.record.RecordActivity;
import com.miretix.jacarandafm.record.RecordingFragment;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CasServer;
import stubs.server.S3Server;
import stubs.server.TalkingPoints;

/** J10 the talking point on the play screen, J11 recording and sending an answer; the record flow's rules and faults. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class RecordTest
{
    private Launcher launcher;
    /**
     * Set only by launch(), so the test that calls Launcher.launch itself reads the activity
     * through launcher instead.
     */
    private MainActivity main;

    @Before
    public void newProcess()
    {
        // CasManager is a single shared instance, so without this reset a sign-in from one test
        // would carry into the next.
        CasManager.getInstance().resetSessionState();
        // registration() polls the first queued entry, so a leftover from another test would be
        // taken for this one's.
        TalkingPoints.registrations.clear();
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
    }

    @After
    public void endTopicAndService()
    {
        TalkingPoints.endTopic();
        S3Server.refuse = false;
        // A test may leave an upload blocked on hold; counting it down lets that upload finish,
        // and null means later sends are not held.
        if (S3Server.hold != null)
        {
            S3Server.hold.countDown();
            S3Server.hold = null;
        }
        launcher.service.destroy();
    }

    @Test
    public void theTopicOnAirShowsAndItsActionSignsInAsksForTheMicrophoneAndOpensTheRecordScreen() throws Exception
    {
        // The topic is set on air before the app starts, so it shows at launch.
        launch(7, "Your best road trip?");
        View topic = main.findViewById(R.id.controlNotification);
        assertTrue(topic.isShown());
        assertEquals("Your best road trip?", text(main.findViewById(R.id.txtTopic)));

        // signed out: the action asks to sign in; Google's sign-in starts the CAS session and goes on
        main.findViewById(R.id.btnTalkingPointAction).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // handBack returns the sign-in activity's result to main; the CAS id must then equal the
        // id CasServer holds for the signed-in user.
        Launcher.handBack(main, Launcher.open(main, SignInHubActivity.class));
        launcher.run(1000);
        assertEquals(CasServer.users.get("listener@mail.example").get("id"), CasManager.getInstance().getCasId());
        assertFalse(topic.isShown());

        // Only RECORD_AUDIO is asked for; it is granted in the shadow as well as reported through
        // onRequestPermissionsResult, because the callback alone does not change what a later
        // permission check returns.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(launcher.application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        RecordActivity record = Launcher.open(main, RecordActivity.class);
        assertEquals("Your best road trip?", text(record.findViewById(R.id.txtRecordHeading)));

        // disagreeing with the terms closes the record screen and the topic comes back
        terms(DialogInterface.BUTTON_NEGATIVE);
        // Disagreeing finishes RecordActivity; handBack returns to main, where the topic must show
        // again.
        assertTrue(record.isFinishing());
        Launcher.handBack(main, record);
        launcher.run(300);
        assertTrue(topic.isShown());
    }

    @Test
    public void aSignedInListenerRecordsHearsAndSendsAnAnswerToS3AndItIsRegistered() throws Exception
    {
        // Stores the login type and Google profile before launch, so the app starts signed in.
        signIn();
        launch(8, "Who makes the best coffee?");
        RecordActivity record = openRecordScreen();
        terms(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceUtils.isTalkingPointTermsAndConditionsAccepted(record));

        // A 3000 ms hold, played for 3500 ms, must show a playback timer of 0:03.
        record(record, 3000);
        click(record, R.id.btnRecordPlayPause);
        launcher.run(3500);
        assertEquals("0:03", text(view(record, R.id.txtRecordPlaybackTimer)));

        click(record, R.id.btnRecordSend);
        Map<String, String> registration = registration();
        int casId = (int) CasServer.users.get("listener@mail.example").get("id");
        // The object key joins topic id, CAS id and the first and last names from signIn with
        // underscores and ends in .mp4.
        String key = "8_" + casId + "_Sam_Listener.mp4";
        // The uploaded object must be byte for byte the temp file the recording wrote.
        assertArrayEquals(Files.readAllBytes(new File(record.getTempFilePath()).toPath()),
                S3Server.objects.get(S3Server.BUCKET + "/" + key));
        // The registration holds the topic, the user id and the object's URL made from
        // S3Server.URL, the bucket and the key.
        assertEquals(Map.of("topic", "8", "user_id", String.valueOf(casId),
                "file_url", S3Server.URL + S3Server.BUCKET + "/" + key), registration);
        assertEquals(record.getString(R.string.recordUploadSuccessful), text(view(record, R.id.txtRecordHeading)));

        // done: the answered topic leaves the play screen
        click(record, R.id.btnRecordUploadSuccessful);
        Launcher.handBack(main, record);
        launcher.run(300);
        assertFalse(main.findViewById(R.id.controlNotification).isShown());
    }

    @Test
    public void tooShortARecordingIsRefusedAndDeletingAsksFirstFromTheButtonBackAndClose() throws Exception
    {
        signIn();
        launch(9, "Your first concert?");
        // Terms accepted and permission granted in advance, so neither step comes between the tap
        // and RecordActivity.
        PreferenceUtils.setTalkingPointTermsAndConditionsAccepted(launcher.application);
        shadowOf(launcher.application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.btnTalkingPointAction).performClick();
        // turning the device makes a new record screen, which shows the recording screen again
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().recreate().get();
        launcher.run(300);
        assertTrue(view(record, R.id.imageRecordRecordButton).isShown());

        // A 0 ms hold is refused with a toast, and the recording fragment stays in place.
        record(record, 0);
        assertEquals(record.getString(R.string.recordTooShort), ShadowToast.getTextOfLatestToast());
        assertTrue(current(record) instanceof RecordingFragment);

        // A 2000 ms hold is long enough and leads to playback, whose temp file the deletes below
        // must remove.
        record(record, 2000);
        File file = new File(record.getTempFilePath());
        click(record, R.id.btnRecordDelete);
        assertEquals(record.getString(R.string.recordDeleteQuestion), text(view(record, R.id.txtRecordHeading)));
        click(record, R.id.btnRecordDeleteNo);
        assertTrue(current(record) instanceof PlayRecordingFragment);
        // Back during playback asks the delete question with its own text; yes deletes the file
        // and returns to recording.
        record.onBackPressed();
        launcher.run(300);
        assertEquals(record.getString(R.string.recordDeleteQuestionFromBackPress),
                text(view(record, R.id.txtRecordHeading)));
        click(record, R.id.btnRecordDeleteYes);
        assertFalse(file.exists());
        assertTrue(current(record) instanceof RecordingFragment);

        // a gesture the system cancels ends the recording as a release does; close during playback asks too, and a yes
        // ends the record screen
        record(record, 2000, MotionEvent.ACTION_CANCEL);
        record.findViewById(R.id.imageRecordCloseButton).performClick();
        launcher.run(300);
        // Close during playback shows DeleteRecordingFragment; yes there deletes the file and
        // finishes the activity instead of returning to recording.
        assertTrue(current(record) instanceof DeleteRecordingFragment);
        click(record, R.id.btnRecordDeleteYes);
        assertFalse(file.exists());
        assertTrue(record.isFinishing());
    }

    @Test
    public void anUploadCanBeCancelledAndAFailedOneSentAgain() throws Exception
    {
        signIn();
        launch(10, "Best holiday ever?");
        PreferenceUtils.setTalkingPointTermsAndConditionsAccepted(launcher.application);
        RecordActivity record = openRecordScreen();
        record(record, 2000);

        // A latch makes S3Server hold the upload until counted down, so the in-progress and
        // cancelling states can be read.
        S3Server.hold = new CountDownLatch(1);
        click(record, R.id.btnRecordSend);
        launcher.run(1500);
        assertEquals(record.getString(R.string.recordUploadInProgress), text(view(record, R.id.txtRecordHeading)));
        record.onBackPressed();
        assertEquals(record.getString(R.string.recordCancellingUpload), text(view(record, R.id.txtRecordHeading)));
        // Releasing the held upload lets the cancel finish: a toast, back to playback, and no
        // object stored with topic 10's 10_ prefix.
        S3Server.hold.countDown();
        launcher.run(1000);
        assertEquals(record.getString(R.string.recordUploadCancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(current(record) instanceof PlayRecordingFragment);
        assertTrue(S3Server.objects.keySet().stream().noneMatch(key -> key.startsWith(S3Server.BUCKET + "/10_")));

        // back again while cancelling leaves at once, and so does back before the config wait ends
        S3Server.hold = new CountDownLatch(1);
        click(record, R.id.btnRecordSend);
        launcher.run(1500);
        record.onBackPressed();
        record.onBackPressed();
        S3Server.hold.countDown();
        launcher.run(1000);
        assertTrue(current(record) instanceof PlayRecordingFragment);
        // Click and back are made without click()'s 300 ms run, executing only pending fragment
        // transactions, so back comes while the send is still waiting.
        view(record, R.id.btnRecordSend).performClick();
        record.getSupportFragmentManager().executePendingTransactions();
        record.onBackPressed();
        record.getSupportFragmentManager().executePendingTransactions();
        launcher.run(1000);
        assertTrue(current(record) instanceof PlayRecordingFragment);
        assertTrue(S3Server.objects.keySet().stream().noneMatch(key -> key.startsWith(S3Server.BUCKET + "/10_")));

        // No hold and refuse set make the next upload fail at once; nothing may be registered
        // then.
        S3Server.hold = null;
        S3Server.refuse = true;
        click(record, R.id.btnRecordSend);
        launcher.run(3000);
        assertEquals(record.getString(R.string.recordUploadFailed), text(view(record, R.id.txtRecordHeading)));
        // After a failure the success button is reused with the send-again label, and clicking it
        // retries the upload.
        assertEquals(record.getString(R.string.recordSendAgain), text(view(record, R.id.btnRecordUploadSuccessful)));
        assertTrue(TalkingPoints.registrations.isEmpty());

        S3Server.refuse = false;
        click(record, R.id.btnRecordUploadSuccessful);
        assertEquals("10", registration().get("topic"));
        assertEquals(record.getString(R.string.recordUploadSuccessful), text(view(record, R.id.txtRecordHeading)));
    }

    @Test
    public void aTopicNoLongerOnAirAtTheNextStartIsRemoved() throws Exception
    {
        // An event stored in preferences before launch, running from now until 3 600 000 ms later,
        // with no topic set through TalkingPoints in this test, must be removed at launch and not
        // shown.
        TalkingPointEvent ended = new TalkingPointEvent();
        ended.id = 11;
        ended.topic = "Yesterday's topic";
        ended.startTime = new Date();
        ended.endTime = new Date(System.currentTimeMillis() + 3_600_000);
        PreferenceUtils.setTalkingPointEvent(RuntimeEnvironment.getApplication(), ended);
        launcher = Launcher.launch();
        assertNull(PreferenceUtils.getTalkingPointEvent(launcher.application));
        assertFalse(launcher.main.get().findViewById(R.id.controlNotification).isShown());
    }

    private void launch(int id, String topic) throws Exception
    {
        // Whole seconds, with a window from 60 s before now to 3600 s after, keep the topic on air
        // during the test.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        TalkingPoints.setTopic(id, topic, "Answer", now.minusSeconds(60), now.plusSeconds(3600));
        launcher = Launcher.launch();
        main = launcher.main.get();
    }

    private static void signIn()
    {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Login type 2 with a Google e-mail and names stored in preferences; the names become part
        // of the S3 key.
        PreferenceUtils.setLoginType(app, 2);
        PreferenceUtils.setGoogleEmailAddress(app, "listener@mail.example");
        PreferenceUtils.setGoogleFirstName(app, "Sam");
        PreferenceUtils.setGoogleLastName(app, "Listener");
    }

    private RecordActivity openRecordScreen()
    {
        shadowOf(launcher.application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.btnTalkingPointAction).performClick();
        return Launcher.open(main, RecordActivity.class);
    }

    private void terms(int button) throws Exception
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // 300 ms lets the dialog's choice take effect before the test goes on.
        launcher.run(300);
    }

    /** Presses and holds the record button for the given time, then releases it. */
    private void record(RecordActivity record, long millis) throws Exception
    {
        record(record, millis, MotionEvent.ACTION_UP);
    }

    /** Presses and holds the record button for the given time, then ends the gesture with the given action. */
    private void record(RecordActivity record, long millis, int end) throws Exception
    {
        // Both events use down time, event time and coordinates of 0, so only the actions differ;
        // the hold length comes from running the app between them.
        View button = view(record, R.id.imageRecordRecordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        launcher.run(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 0, 0, 0));
        launcher.run(300);
    }

    private Map<String, String> registration() throws Exception
    {
        // Waits up to 100 rounds of 100 ms, about 10 s, for a registration; poll returns null if
        // none came.
        for (int i = 0; i < 100 && TalkingPoints.registrations.isEmpty(); i++)
        {
            launcher.run(100);
        }
        return TalkingPoints.registrations.poll();
    }

    private void click(RecordActivity record, int id) throws Exception
    {
        view(record, id).performClick();
        launcher.run(300);
    }

    private static Fragment current(RecordActivity record)
    {
        // The record screen swaps fragments in R.id.cntRecord, so this returns whichever one is
        // there now.
        return record.getSupportFragmentManager().findFragmentById(R.id.cntRecord);
    }

    private static View view(RecordActivity record, int id)
    {
        // Searches only the current fragment's view, so after a fragment change the ids resolve in
        // the new one.
        return current(record).getView().findViewById(id);
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }
}
