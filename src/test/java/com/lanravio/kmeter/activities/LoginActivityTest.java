package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The e-mail login job against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void openLogin() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the address and password, taps Login and waits for the server's answer. */
    private Intent logIn(String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.loginEditEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.loginEditPassword)).setText(password);
        ShadowToast.reset();
        activity.findViewById(R.id.buttonLogin).performClick();
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        Intent next;
        // Bluetooth's own enable request is not an app screen
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null) { }
        return next;
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        TestServer.register("wrong@example.com", "secret1", true);
        assertNull(logIn("wrong@example.com", "secret2"));
        assertEquals("Wrong e-mail address or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifiedUserIsLoggedInToMain() throws Exception {
        String id = TestServer.register("ann@example.com", "secret1", true);
        assertEquals(MainActivity.class.getName(), logIn("ann@example.com", "secret1").getComponent().getClassName());
        assertEquals(Long.parseLong(id), preferences().getLong("lanravio_id", 0));
        assertEquals(true, preferences().getBoolean("user_verify", false));
    }

    @Test
    public void unverifiedUserIsSentToVerifyTheAddress() throws Exception {
        TestServer.register("new@example.com", "secret1", false);
        assertEquals(EmailVerification.class.getName(), logIn("new@example.com", "secret1").getComponent().getClassName());
        assertEquals(false, preferences().getBoolean("user_verify", true));
        assertEquals("new@example.com", preferences().getString("email", ""));
    }
}
