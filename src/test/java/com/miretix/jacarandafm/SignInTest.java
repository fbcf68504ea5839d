/*
 * Runs sign-in from the intro wizard end to end. The chosen provider's screen is opened and its
 * result handed back to the wizard, and the wizard's result is handed to MainActivity. The test
 * then waits until CasServer and CasManager both show a session for the account's email. System
 * properties choose the stub account's email and whether Facebook cancels or Google fails; the
 * teardown clears them and the current access token. Resetting CasManager's session state before
 * each test matters because CasManager is reached through a single shared instance that lives
 * across tests in the process.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.facebook.LoginFailActivity;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.wizard.IntroWizardActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.CasServer;

/** J15: Facebook and Google sign-in from the wizard; the CAS user, and the session the service ends. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Before
    public void newProcess()
    {
        // Each test is a new start of the app, whose process holds no CAS session yet.
        CasManager.getInstance().resetSessionState();
    }

    @After
    public void restoreAccount()
    {
        // System properties last for the whole JVM, so these are cleared after each test to keep
        // them from reaching later tests.
        System.clearProperty("stub.account.email");
        System.clearProperty("stub.facebook.login");
        System.clearProperty("stub.google.signin");
        AccessToken.setCurrentAccessToken(null); // the next test is a new device
    }

    /** Takes the wizard's Facebook choice and hands the Facebook screen's answer back to the wizard. */
    private static IntroWizardActivity chooseFacebook(Launcher launcher) throws Exception
    {
        // WizardTest.openChoices brings the wizard to the screen holding the sign-in buttons.
        IntroWizardActivity wizard = WizardTest.openChoices(launcher);
        wizard.findViewById(R.id.btnWizardFacebook).performClick();
        // The Facebook screen that the click started is opened, and its result is handed back to
        // the wizard.
        Launcher.handBack(wizard, Launcher.open(wizard, FacebookActivity.class));
        return wizard;
    }

    @Test
    public void facebookSignInCreatesTheCasUserAndStartsItsSessionUntilTheServiceEnds() throws Exception
    {
        System.setProperty("stub.account.email", "new.fan@mail.example");
        Launcher launcher = Launcher.launch();
        MainActivity main = launcher.main.get();
        IntroWizardActivity wizard = chooseFacebook(launcher);
        // The wizard finishes on a successful sign-in; only then is its result handed to
        // MainActivity.
        launcher.waitFor(wizard::isFinishing, 10_000);
        Launcher.handBack(main, wizard);
        // Waits for both sides: the server holding a session for the email, and CasManager
        // reporting its session as started.
        launcher.waitFor(() -> CasServer.sessions.contains("new.fan@mail.example") && CasManager.getInstance().getIsSessionStarted(), 10_000);

        // This test adds no user for this email, so the record exists only because the sign-in
        // created it.
        Map<String, Object> user = CasServer.users.get("new.fan@mail.example");
        assertEquals("Sam", user.get("first_name"));
        assertTrue(CasServer.sessions.contains("new.fan@mail.example"));
        assertEquals(user.get("id"), CasManager.getInstance().getCasId());
        assertEquals(LoginActivity.LoginType.FACEBOOK, PreferenceUtils.getLoginType(launcher.application));

        // Destroying the service ends the session on the server and in CasManager, and the CAS id
        // drops back to 0.
        launcher.service.destroy();
        launcher.waitFor(() -> !CasServer.sessions.contains("new.fan@mail.example") && !CasManager.getInstance().getIsSessionStarted(), 10_000);
        assertFalse(CasServer.sessions.contains("new.fan@mail.example"));
        assertFalse(CasManager.getInstance().getIsSessionStarted());
        assertEquals(0, CasManager.getInstance().getCasId());
    }

    @Test
    public void cancelledOrFailedSignInShowsTheFailScreenWhoseGoogleRetryFindsTheCasUser() throws Exception
    {
        // The user is added before launch, so the Google retry finds an existing record; its id is
        // compared with CasManager's at the end.
        Map<String, Object> known = CasServer.addUser("known.fan@mail.example", "Kim", "Known");
        System.setProperty("stub.account.email", "known.fan@mail.example");
        // Facebook answers with a cancel, and Google fails until its property is cleared before
        // the retry.
        System.setProperty("stub.facebook.login", "cancel");
        System.setProperty("stub.google.signin", "fail");
        Launcher launcher = Launcher.launch();
        MainActivity main = launcher.main.get();
        IntroWizardActivity wizard = chooseFacebook(launcher);
        // Gives the wizard 300 ms to react to the cancel and start the fail screen.
        launcher.run(300);
        LoginFailActivity fail = Launcher.open(wizard, LoginFailActivity.class);
        assertEquals(fail.getString(R.string.wizardFacebookLoginCancelled),
                ((TextView) fail.findViewById(R.id.textLoginFailReason)).getText().toString());
        assertEquals(View.VISIBLE, fail.findViewById(R.id.btnWizardFacebookRetry).getVisibility());

        // A failed Google sign-in keeps the fail screen up, which now shows the Google reason and
        // a Google retry button.
        fail.findViewById(R.id.btnWizardGoogleSignIn).performClick();
        Launcher.handBack(fail, Launcher.open(fail, SignInHubActivity.class));
        assertEquals(fail.getString(R.string.wizardGoogleLoginFailed),
                ((TextView) fail.findViewById(R.id.textLoginFailReason)).getText().toString());
        assertEquals(View.VISIBLE, fail.findViewById(R.id.btnWizardGoogleRetry).getVisibility());

        // With the property cleared, the next Google attempt succeeds.
        System.clearProperty("stub.google.signin");
        fail.findViewById(R.id.btnWizardGoogleRetry).performClick();
        Launcher.handBack(fail, Launcher.open(fail, SignInHubActivity.class));
        launcher.waitFor(fail::isFinishing, 10_000);
        // Results go back up the chain in order: first the fail screen to the wizard, then the
        // wizard to MainActivity.
        Launcher.handBack(wizard, fail);
        Launcher.handBack(main, wizard);
        launcher.waitFor(() -> CasServer.sessions.contains("known.fan@mail.example") && CasManager.getInstance().getIsSessionStarted(), 10_000);

        // MainActivity stays open after the whole chain, and the login type recorded is the one
        // that succeeded, Google.
        assertFalse(main.isFinishing());
        assertEquals(LoginActivity.LoginType.GOOGLE, PreferenceUtils.getLoginType(launcher.application));
        assertEquals(known.get("id"), CasManager.getInstance().getCasId());
        assertTrue(CasServer.sessions.contains("known.fan@mail.example"));
    }
}
