/*
 * Tests GigyaClient against in-memory versions of the Gigya SDK and UnityPlayer, under Robolectric
 * so a real Activity can be built. Each test makes client calls, then reads what reached Unity
 * through sent(), which formats the message list and also empties it, so each assertion sees only
 * the messages since the previous sent(). The helpers registered() and
 * withPendingFacebookRegistration() build the two common starting points, a signed-in email
 * account and a social login still waiting for registration, and drain their own messages first.
 * The GSAPI instance and the message list are static, so setUp clears both before each test.
 */
package com.callavia.bigbash2016.gigya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gigya.socialize.android.GSAPI;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GigyaClientTest {
    private Activity activity;

    @Before
    public void setUp() {
        // reset() replaces the GSAPI singleton, so it has to come before initialize(); in the
        // other order the new instance would have no API key and every registration would fail
        // with 400093.
        GSAPI.reset();
        // sentMessages is static, so without this messages would carry over from the previous
        // test.
        UnityPlayer.sentMessages.clear();
        // setup() takes the Activity through create, start and resume, so the client is given a
        // resumed Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSAPI.getInstance().initialize(activity, "test-key");
    }

    /** What reached SocialManager since the last look, as "code:message" for each result. */
    private static String sent() {
        StringBuilder sent = new StringBuilder();
        for (String line : UnityPlayer.sentMessages) {
            // Each code line becomes "code:" and each message line becomes "message " with a
            // trailing space; the lines are joined and trimmed. A code line for 403042 then a
            // message line "Invalid LoginID" gives "403042:Invalid LoginID", and two results whose
            // messages are empty give "0: 0:". Lines with neither prefix pass through unchanged,
            // so an unexpected message makes the comparison fail.
            sent.append(line.replaceFirst("^SocialManager BridgeGigyaResponseCode (.*)", "$1:")
                    .replaceFirst("^SocialManager BridgeGigyaResponseMessage (.*)", "$1 "));
        }
        UnityPlayer.sentMessages.clear();
        return sent.toString().trim();
    }

    private GigyaClient registered() {
        GigyaClient client = new GigyaClient(activity);
        client.registerEmail("Ann", "Lee", "ann@example.com", "secret", "Sixers", true);
        // Drains the registration's own answer so the caller's first sent() shows only its own
        // calls.
        sent();
        return client;
    }

    private GigyaClient withPendingFacebookRegistration() {
        // The provider user is set before the client exists, and no account carries this facebook
        // identity, so GSAPI's login answers 206001 with a regToken and the provider profile.
        GSAPI.getInstance().signInToProvider("facebook", "Sam", "Ng", "sam@example.com");
        GigyaClient client = new GigyaClient(activity);
        client.showLoginUI("facebook");
        assertEquals("206001:Account Pending Registration", sent());
        return client;
    }

    @Test
    public void startFetchesTheAccountOfAKeptSessionOnly() {
        GigyaClient client = new GigyaClient(activity);
        // With no session in GSAPI, a new client sends nothing.
        assertEquals("", sent());
        assertFalse(client.needUserAccountDetails());

        GSAPI.getInstance().signInToProvider("googleplus", "Ann", "Lee", "ann@example.com");
        // The registered client is signed in, so showLoginUI connects googleplus to that account,
        // and the next line drains that answer.
        registered().showLoginUI("googleplus");
        sent();
        // This second client is made while GSAPI still holds the session, and it reports a single
        // success, the fetch of the kept session's account.
        client = new GigyaClient(activity);
        assertEquals("0:", sent());
        assertFalse(client.needUserAccountDetails());
        assertTrue(client.isProviderConnected("googleplus"));
    }

    @Test
    public void registerEmailSignsInANewAccount() {
        GigyaClient client = new GigyaClient(activity);
        client.registerEmail("Ann", "Lee", "ann@example.com", "secret", "Sixers", true);
        assertEquals("0:", sent());
        assertTrue(GSAPI.getInstance().getSession().isValid());
        assertFalse(client.needUserAccountDetails());
    }

    @Test
    public void registerEmailSendsEachStepsError() {
        GigyaClient client = registered();
        client.logout();
        sent();
        // The email is already registered, so registration stops with 400003; on the next call the
        // empty password stops it with 400002.
        client.registerEmail("Bob", "Lee", "ann@example.com", "other", "Heat", false);
        assertEquals("400003:Unique identifier exists", sent());
        client.registerEmail("Bob", "Lee", "bob@example.com", "", "Heat", false);
        assertEquals("400002:Missing required parameter", sent());

        // reset() drops the API key set in setUp, so the API key check fails with 400093 before
        // any account is made.
        GSAPI.reset();
        client.registerEmail("Bob", "Lee", "bob@example.com", "other", "Heat", false);
        assertEquals("400093:Invalid ApiKey parameter", sent());
    }

    @Test
    public void loginEmailChecksThePassword() {
        GigyaClient client = registered();
        client.logout();
        sent();
        client.loginEmail("ann@example.com", "wrong");
        assertEquals("403042:Invalid LoginID", sent());
        client.loginEmail("ann@example.com", "secret");
        assertEquals("0:", sent());
        assertTrue(GSAPI.getInstance().getSession().isValid());
    }

    @Test
    public void socialLoginOfAnUnlinkedProviderKeepsItsRegistration() {
        GigyaClient client = withPendingFacebookRegistration();
        // The 206001 answer alone leaves no pending regToken; only storeErrorResponse keeps it,
        // together with the profile's names and email.
        assertFalse(client.isRegTokenPending());
        client.storeErrorResponse();
        assertTrue(client.isRegTokenPending());
        assertEquals("Sam", client.getErrorResponseFirstName());
        assertEquals("Ng", client.getErrorResponseLastName());
        assertEquals("sam@example.com", client.getErrorResponseEmail());

        client.clearErrorResponse();
        assertFalse(client.isRegTokenPending());
        assertNull(client.getErrorResponseFirstName());
    }

    @Test
    public void finishRegistrationSocialLinksTheProvider() {
        GigyaClient client = withPendingFacebookRegistration();
        client.storeErrorResponse();
        client.finishRegistrationSocial("Sam", "Ng", "sam@example.com", "Heat", true);
        assertEquals("0:", sent());
        assertTrue(client.isProviderConnected("facebook"));

        client.logout();
        client.showLoginUI("facebook");
        // After logout, the login finds the linked facebook identity and signs in at once; the two
        // results are the logout's and the login's, since nothing was drained between them.
        assertEquals("0: 0:", sent());
        assertTrue(client.isProviderConnected("facebook"));
    }

    @Test
    public void finishRegistrationSocialWithoutARegTokenStopsAtSetAccountInfo() {
        GigyaClient client = withPendingFacebookRegistration();
        // storeErrorResponse was not called, so no regToken is held; setAccountInfo is refused
        // with 400006, and the test expects only that one result.
        client.finishRegistrationSocial("Sam", "Ng", "sam@example.com", "Heat", true);
        assertEquals("400006:Invalid parameter value: regToken", sent());
    }

    @Test
    public void showLoginUIWhileSignedInConnectsAndDisconnectProviderRemoves() {
        GigyaClient client = registered();
        GSAPI.getInstance().signInToProvider("twitter", "Ann", "Lee", "ann@example.com");
        client.showLoginUI("twitter");
        assertEquals("0:", sent());
        assertTrue(client.isProviderConnected("twitter"));

        client.disconnectProvider("twitter");
        assertEquals("0:", sent());
        assertFalse(client.isProviderConnected("twitter"));
        // The identity is gone after the first disconnect, so the second one is refused with
        // 400006.
        client.disconnectProvider("twitter");
        assertEquals("400006:Invalid parameter value: provider not connected", sent());
    }

    @Test
    public void logoutForgetsTheAccount() {
        GigyaClient client = registered();
        GSAPI.getInstance().signInToProvider("twitter", "Ann", "Lee", "ann@example.com");
        client.showLoginUI("twitter");
        client.logout();
        // Two results, the twitter connection's and the logout's, since sent() was not called
        // after showLoginUI.
        assertEquals("0: 0:", sent());
        assertFalse(client.needUserAccountDetails());
        assertFalse(client.isProviderConnected("twitter"));
    }

    @Test
    public void resetPasswordAnswersForRegisteredEmailsOnly() {
        GigyaClient client = registered();
        client.resetPassword("ann@example.com");
        assertEquals("0:", sent());
        client.resetPassword("bob@example.com");
        assertEquals("403047:Login identifier does not exist", sent());
    }

    @Test
    public void handleLauncherResumeReportsOnlyAnUnansweredProviderPage() {
        GigyaClient client = new GigyaClient(activity);
        client.HandleLauncherResume();
        assertEquals("", sent());
        client.showLoginUI("googleplus");
        // Nobody is signed in to googleplus, so GSAPI's login never answers, and the resume
        // reports 99999999.
        client.HandleLauncherResume();
        assertEquals("99999999:Operation Failed", sent());

        GSAPI.getInstance().signInToProvider("googleplus", "Ann", "Lee", "ann@example.com");
        client.showLoginUI("googleplus");
        sent();
        // Once the provider page has answered, resuming reports nothing more.
        client.HandleLauncherResume();
        assertEquals("", sent());
    }

    @Test
    public void accountEventsReachTheClient() {
        GigyaClient client = registered();
        client.logout();
        client.loginEmail("ann@example.com", "secret");
        StringBuilder log = new StringBuilder();
        // ShadowLog keeps what the client wrote to android.util.Log under the tag GigyaClient. The
        // pattern needs the Logout event before the Login event, and the log is passed as the
        // assertion message so it shows when the match fails.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GigyaClient")) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().matches("(?s).*AccountListener Logout.*AccountListener Login .*"));
    }
}
