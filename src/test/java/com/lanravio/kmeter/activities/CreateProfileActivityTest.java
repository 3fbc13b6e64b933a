/*
 * Runs the profile-completion screen under Robolectric for a Facebook sign-up that arrived without
 * an e-mail address, then checks what a tap on Create leads to. Before each test the test server
 * is started and the activity is built with a SocialModel extra carrying only a Facebook id and a
 * name. The tests fill the form, tap, wait for the activity to finish or a toast to appear, and
 * then read the stored user back from the server to compare fields.
 */
package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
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
 * Finishing a social sign-up without e-mail, as the login screen hands it on, against the web API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateProfileActivityTest {

    /**
     * Replaced by the second test with an instance built without the social extra, so each test
     * works on its own screen.
     */
    private CreateProfileActivity activity;

    @Before
    public void openCreateProfile() throws Exception {
        // Started before the activity is built, so the server is up before any request the screen
        // makes.
        TestServer.start();
        SocialModel social = new SocialModel();
        social.setFb_id("fb-create");
        // The Google id and e-mail are empty, which is the no-e-mail case the login screen
        // forwards here.
        social.setGmail_id("");
        social.setEmail("");
        social.setName("Ann");
        activity = Robolectric.buildActivity(CreateProfileActivity.class,
                new Intent().putExtra("social", social)).setup().get();
    }

    /** The app screen the activity started last. */
    @Test
    public void createOpensMainAndTheServerHoldsTheWeightInTheChosenUnit() throws Exception {
        ((EditText) activity.findViewById(R.id.createEditEmail)).setText("create@example.com");
        ((EditText) activity.findViewById(R.id.createEditWeight)).setText("165");
        // Picks pounds, so the test expects weight_unit to be stored as "1" next to the raw value
        // "165".
        activity.findViewById(R.id.createTextLb).performClick();
        activity.findViewById(R.id.buttonCreate).performClick();
        // The screen finishes once the server has accepted the profile, so this is the wait for
        // the network round trip.
        TestServer.await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), TestServer.nextScreen(activity).getComponent().getClassName());
        // The user id is taken from the preferences file the activity writes, with 0 as the
        // fallback, and is used to fetch the record the server stored.
        long id = activity.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).getLong("lanravio_id", 0);
        JsonObject user = TestServer.post("getUserDetails", "user_id", String.valueOf(id)).getAsJsonObject("userdetail");
        // Shows that the Facebook id from the extra reached the server together with the typed
        // fields.
        assertEquals("fb-create", user.get("fb_id").getAsString());
        assertEquals("165", user.get("weight").getAsString());
        assertEquals("1", user.get("weight_unit").getAsString());
    }

    @Test
    public void withoutTheSocialExtraCreateStillAsksTheServerAndShowsItsAnswer() throws Exception {
        // Without the extra there is no social id, so the server is expected to treat the request
        // as a plain sign-up with no password and answer with an error.
        activity = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.createEditName)).setText("Cy");
        ((EditText) activity.findViewById(R.id.createEditEmail)).setText("plain@example.com");
        ((EditText) activity.findViewById(R.id.createEditWeight)).setText("70");
        activity.findViewById(R.id.buttonCreate).performClick();
        // Waits for a toast rather than for finishing, because on an error the screen stays open.
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("E-mail address and password are required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelGoesBackToLogin() {
        activity.findViewById(R.id.createTextCancel).performClick();
        // No server wait is needed here: Cancel is expected to start the login screen and finish
        // at once, within the click.
        assertEquals(LoginActivity.class.getName(), TestServer.nextScreen(activity).getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}
