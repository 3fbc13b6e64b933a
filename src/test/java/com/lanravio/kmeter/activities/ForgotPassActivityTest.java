/*
 * Exercises the forgot-password screen: it types an address, taps Submit and waits until either a
 * toast appears or the field shows a local error. The test server's outbox, captured in setup,
 * shows whether a new password was mailed. The success test proves the mailed password works by
 * logging in with it through the server directly.
 */
package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.stubserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The password reset job against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPassActivityTest {

    private ForgotPassActivity activity;
    private List<ApiServer.Mail> outbox;

    @Before
    public void openForgotPassword() throws Exception {
        // Captured once per test; tests compare its size before and after, so only mails sent
        // during the test count.
        outbox = TestServer.start().outbox();
        activity = Robolectric.buildActivity(ForgotPassActivity.class).setup().get();
    }

    /** Types the address, taps Submit and waits for the server's answer. */
    private void submit(String email) throws Exception {
        EditText editEmail = activity.findViewById(R.id.forgotEditEmail);
        editEmail.setText(email);
        // Cleared so the wait only ends on a toast caused by this submit.
        ShadowToast.reset();
        activity.findViewById(R.id.buttonSubmit).performClick();
        // A malformed address fails on the device and sets a field error with no server call, so
        // the error is also a valid end of the wait.
        TestServer.await(() -> ShadowToast.getLatestToast() != null || editEmail.getError() != null);
    }

    @Test
    public void newPasswordIsMailedAndTheScreenCloses() throws Exception {
        TestServer.register("forgot@example.com", "secret1", true);
        submit("forgot@example.com");
        assertTrue(activity.isFinishing());
        ApiServer.Mail mail = outbox.get(outbox.size() - 1);
        assertEquals("forgot@example.com", mail.to());
        // Takes the last line of the trimmed mail body as the new password; if the body has no
        // newline, lastIndexOf gives -1 and the whole body is used.
        String password = mail.body().trim().substring(mail.body().trim().lastIndexOf('\n') + 1);
        // A status of 1 from userLogin is what the test treats as a successful login with the
        // mailed password.
        assertEquals(1, TestServer.post("userLogin", "email", "forgot@example.com", "password", password)
                .get("status").getAsInt());
    }

    @Test
    public void badAddressSendsNothing() throws Exception {
        int mails = outbox.size();
        // "nobody@example" has no dot after the @, which the screen is expected to reject locally
        // with the invalid-address error.
        submit("nobody@example");
        assertEquals(activity.getString(R.string.enter_email_valid),
                ((EditText) activity.findViewById(R.id.forgotEditEmail)).getError().toString());
        // A well-formed address with no account gets through to the server, which answers with its
        // own message.
        submit("nobody@example.com");
        assertEquals("No account with this e-mail address", ShadowToast.getTextOfLatestToast());
        // Neither the rejected address nor the unknown one produced a mail, and the screen stays
        // open.
        assertEquals(mails, outbox.size());
        assertFalse(activity.isFinishing());
    }
}
