/*
 * Drives the login screen through e-mail login, Google and Facebook sign-in, and an offline
 * attempt, and checks which screen comes next and what is written to the lanravio_preferences
 * file. logIn types the credentials, taps Login, waits for a toast and returns the next started
 * intent, or null if none was started. signIn clicks a provider button, finds the intent carrying
 * that provider's action and feeds back a result the way the account picker would. For a cancel it
 * returns without waiting for the server. Accounts are created on the test server beforehand,
 * either by register or by posting userRegister.
 */
package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.model.SocialModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The e-mail login, Google sign-in and Facebook sign-in jobs against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void openLogin() throws Exception {
        TestServer.start();
        // Built after the server starts; the offline test builds a second instance over the same
        // preferences.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the address and password, taps Login and waits for the server's answer. */
    private Intent logIn(String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.loginEditEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.loginEditPassword)).setText(password);
        // Reset so that a toast left from a previous login cannot satisfy the wait.
        ShadowToast.reset();
        activity.findViewById(R.id.buttonLogin).performClick();
        // Every login path here, including success, is expected to show a toast, which is why it
        // is the only wait condition.
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        // Null when no screen was started, which the failure cases assert.
        return TestServer.nextScreen(activity);
    }

    /**
     * Taps a sign-in button and answers the intent it starts as the picker would: with the account
     * (id, e-mail and name extras), or cancelled when id is null; then waits for the login's end.
     */
    private Intent signIn(int button, String action, String id, String email) throws Exception {
        activity.findViewById(button).performClick();
        Intent request;
        // Started intents are taken one at a time and those with other actions are discarded,
        // until the one for the chosen provider turns up.
        while (!action.equals((request = shadowOf(activity).getNextStartedActivity()).getAction())) { }
        ShadowToast.reset();
        // A null id stands for the user backing out: RESULT_CANCELED with no data. Otherwise the
        // result carries id, e-mail and the fixed name "Ann".
        shadowOf(activity).receiveResult(request, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                id == null ? null : new Intent().putExtra("id", id).putExtra("email", email).putExtra("name", "Ann"));
        // A cancel involves no server, so the wait ends at once; otherwise it ends when the screen
        // finishes or shows a toast.
        TestServer.await(() -> id == null || activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return TestServer.nextScreen(activity);
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        TestServer.register("wrong@example.com", "secret1", true);
        // With a wrong password no screen is started, and the message comes from the server.
        assertNull(logIn("wrong@example.com", "secret2"));
        assertEquals("Wrong e-mail address or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifiedUserIsLoggedInToMain() throws Exception {
        String id = TestServer.register("ann@example.com", "secret1", true);
        assertEquals(MainActivity.class.getName(), logIn("ann@example.com", "secret1").getComponent().getClassName());
        // The stored id must equal the one the server assigned at registration.
        assertEquals(Long.parseLong(id), preferences().getLong("lanravio_id", 0));
        assertEquals(true, preferences().getBoolean("user_verify", false));
    }

    @Test
    public void unverifiedUserIsSentToVerifyTheAddress() throws Exception {
        TestServer.register("new@example.com", "secret1", false);
        // An unverified account still logs in, but is routed to verification with its address
        // stored for that screen.
        assertEquals(EmailVerification.class.getName(), logIn("new@example.com", "secret1").getComponent().getClassName());
        assertEquals(false, preferences().getBoolean("user_verify", true));
        assertEquals("new@example.com", preferences().getString("email", ""));
    }

    @Test
    public void googleSignInOfAKnownAccountOpensMain() throws Exception {
        // Registers an account linked to Google id "g-known", so the sign-in below matches an
        // existing user rather than creating one.
        String id = TestServer.post("userRegister", "email", "known@example.com", "gmail_id", "g-known",
                "first_name", "Ann").get("user_id").getAsString();
        Intent next = signIn(R.id.loginLinearGmail, GoogleSignInApi.ACTION_SIGN_IN, "g-known", "known@example.com");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Long.parseLong(id), preferences().getLong("lanravio_id", 0));
    }

    @Test
    public void facebookSignInOfAnUnknownAccountWithAnEmailRegistersIt() throws Exception {
        // No Facebook account with this id exists beforehand; because the result carries an
        // e-mail, the screen is expected to register it and go straight to the main screen.
        Intent next = signIn(R.id.loginLinearFb, LoginManager.ACTION_LOGIN, "fb-new", "fbnew@example.com");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Reads back the new user by the id the login stored, to show the Facebook id was saved.
        assertEquals("fb-new", TestServer.post("getUserDetails", "user_id",
                String.valueOf(preferences().getLong("lanravio_id", 0))).getAsJsonObject("userdetail").get("fb_id").getAsString());
    }

    @Test
    public void socialSignInWithoutAnEmailGoesOnToCreateProfile() throws Exception {
        // A null e-mail with a non-null id is the case where the profile must be completed first.
        Intent next = signIn(R.id.loginLinearFb, LoginManager.ACTION_LOGIN, "fb-nomail", null);
        assertEquals(CreateProfileActivity.class.getName(), next.getComponent().getClassName());
        // The SocialModel is passed on as a serializable extra, which is what the create-profile
        // test builds by hand.
        assertEquals("fb-nomail", ((SocialModel) next.getSerializableExtra("social")).getFb_id());
    }

    @Test
    public void cancelledSignInsLeaveTheLoginScreenAsItWas() throws Exception {
        // Both cancels must return no next screen and no toast.
        assertNull(signIn(R.id.loginLinearGmail, GoogleSignInApi.ACTION_SIGN_IN, null, null));
        assertNull(signIn(R.id.loginLinearFb, LoginManager.ACTION_LOGIN, null, null));
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void offlineLoginWithAnotherAddressDoesNotOpenMain() throws Exception {
        TestServer.register("online@example.com", "secret1", true);
        logIn("online@example.com", "secret1");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Clearing the active network makes the new instance see itself as offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, a different address with an unknown password must not be let into the main
        // screen.
        assertNull(logIn("other@example.com", "made-up1"));
    }
}
