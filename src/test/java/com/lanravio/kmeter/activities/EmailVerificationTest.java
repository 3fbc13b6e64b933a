/*
 * Covers the e-mail verification screen for a user who has just registered and is not yet
 * verified. Each test first calls open, which starts the test server, keeps its outbox of sent
 * mails, registers the account and writes the same preference keys the registration leaves behind.
 * Only then does it build the activity. tap types into the address field (an empty string means
 * the stored address is used), clicks a control, and returns the latest toast text. The tests read
 * the outbox and the server's user record to check which address each job used.
 */
package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.stubserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The e-mail verification jobs (verify, resend the link, change the address) against the web API
 * stand-in, for a user as the registration leaves the device.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailVerificationTest {

    /**
     * Rebuilt by every open call, so each test gets a fresh screen over fresh preferences.
     */
    private EmailVerification activity;
    /**
     * Holds the mails the server sends; lastMail reads its final entry, so it assumes at least one
     * mail has been sent.
     */
    private List<ApiServer.Mail> outbox;
    /**
     * Server user id as a string, exactly as register returns it; serverEmail sends it unchanged.
     */
    private String id;

    /** Registers an unverified account, stores it as RegisterActivity does and opens the screen. */
    private void open(String email) throws Exception {
        outbox = TestServer.start().outbox();
        // The false flag creates the account unverified, which is the state this screen exists
        // for.
        id = TestServer.register(email, "secret1", false);
        // The preferences are committed before the activity is built, so the screen sees this user
        // from its first lifecycle call.
        RuntimeEnvironment.getApplication().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).edit()
                .putLong("lanravio_id", Long.parseLong(id)).putString("email", email)
                .putBoolean("user_verify", false).commit();
        activity = Robolectric.buildActivity(EmailVerification.class).setup().get();
    }

    /** Types the address (may be empty), taps the view and waits for the server's answer. */
    private String tap(int view, String email) throws Exception {
        ((EditText) activity.findViewById(R.id.emailEditEmail)).setText(email);
        // Cleared first, so that a toast from an earlier tap cannot end the wait below early.
        ShadowToast.reset();
        activity.findViewById(view).performClick();
        // Verification that succeeds finishes the screen with no toast, so finishing also ends the
        // wait; in that case the method returns null.
        TestServer.await(() -> ShadowToast.getLatestToast() != null || activity.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    private String serverEmail() throws Exception {
        return TestServer.post("getUserDetails", "user_id", id).getAsJsonObject("userdetail").get("email").getAsString();
    }

    private ApiServer.Mail lastMail() {
        return outbox.get(outbox.size() - 1);
    }

    @Test
    public void verifySaysToVerifyBeforeTheLinkAndOpensMainAfterIt() throws Exception {
        open("verify@example.com");
        assertEquals(activity.getString(R.string.please_verify_email), tap(R.id.emailTextVerify, ""));
        Matcher link = Pattern.compile("http://\\S+").matcher(lastMail().body());
        link.find();
        // Fetching the link is the only step between the two taps, so it is what turns the second
        // Verify tap from a reminder into a move on to the main screen.
        new URL(link.group()).openStream().close();
        assertNull(tap(R.id.emailTextVerify, ""));
        Intent next = TestServer.nextScreen(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void resendMailsTheLinkAgainAndKeepsTheAddress() throws Exception {
        open("resend@example.com");
        int mails = outbox.size();
        // With an empty field, the link is expected to go to the address stored at open.
        tap(R.id.emailTextResend, "");
        assertEquals("resend@example.com", lastMail().to());
        tap(R.id.emailTextResend, "resend.typed@example.com");
        assertEquals("resend.typed@example.com", lastMail().to());
        // Two taps give two new mails over the count taken before them, so neither tap sent extra
        // mail or skipped one.
        assertEquals(mails + 2, outbox.size());
        // Resending to a typed address does not change the account's stored address.
        assertEquals("resend@example.com", serverEmail());
    }

    @Test
    public void doneChangesTheAddressAndMailsTheNewOne() throws Exception {
        open("change@example.com");
        // Unlike the resend tests, Done is expected to update the address on the server and then
        // mail the link to the new one.
        tap(R.id.buttonDone, "changed@example.com");
        assertEquals("changed@example.com", serverEmail());
        assertEquals("changed@example.com", lastMail().to());
    }
}
