/*
 * Runs the registration screen against the test server. Setup waits until the country spinner has
 * an adapter, which shows the lists have loaded from the server. fill enters every field the way a
 * user would, choosing pounds, picking a date in the dialog and selecting fixed spinner positions.
 * signUp taps Sign up and waits for a toast. The tests then compare the screen's lists and the
 * stored user with what the server returns.
 */
package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.stubserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The registration job against the web API stand-in: its lists, the sign-up and its form checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private RegisterActivity activity;
    private Spinner sport, country;

    @Before
    public void openRegister() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        sport = activity.findViewById(R.id.registerSpinnerSport);
        country = activity.findViewById(R.id.registerSpinnerCountry);
        // The lists come from a request made during setup, so the spinners cannot be filled before
        // this wait ends.
        TestServer.await(() -> country.getAdapter() != null);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the form as a user would: fields, lb, a birth date from the picker, a sport and a country. */
    private void fill(String email, String confirmPassword) {
        type(R.id.registerEditName, "Ann");
        type(R.id.registerEditEmail, email);
        type(R.id.registerEditPassword, "secret1");
        type(R.id.registerEditConPassword, confirmPassword);
        type(R.id.registerEditWeight, "165");
        activity.findViewById(R.id.registerTextLb).performClick();
        type(R.id.registerEditHeight, "180");
        type(R.id.registerEditTeamName, "North Lions");
        activity.findViewById(R.id.registerTextPick).performClick();
        // Runs pending main-thread work so the date dialog is actually shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May; the server is expected to store
        // "1990-05-17".
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 6 in the sport list and position 2 in the country list are expected to be
        // "Rowing" and "Austria" in the server's data.
        sport.setSelection(6);
        country.setSelection(2);
        // Lets the spinners deliver their selection callbacks before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Sign up and waits for the server's answer. */
    private void signUp() throws Exception {
        ShadowToast.reset();
        activity.findViewById(R.id.registerTextSignUp).performClick();
        // Success and failure are both expected to show a toast, so the wait does not tell them
        // apart.
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void teamSportAndCountryListsLoad() throws Exception {
        JsonObject lists = TestServer.post("getClubTeamSport", "user_id", "0").getAsJsonObject("userdetail");
        AutoCompleteTextView team = activity.findViewById(R.id.registerEditTeamName);
        int teams = lists.getAsJsonArray("team").size();
        // The team list shows one more entry than the server sends, the "others" label appended at
        // the end; with 3 teams the count is 4 and index 3 is the label.
        assertEquals(teams + 1, team.getAdapter().getCount());
        assertEquals(activity.getString(R.string.others), team.getAdapter().getItem(teams));
        assertEquals(lists.getAsJsonArray("sport").size(), sport.getAdapter().getCount());
        assertEquals(lists.getAsJsonArray("countries").size(), country.getAdapter().getCount());
    }

    @Test
    public void fullFormOpensEmailVerificationAndTheLinkIsMailed() throws Exception {
        // Restarting the server here gives a fresh outbox to inspect; the lists loaded in setup
        // are already on screen.
        List<ApiServer.Mail> outbox = TestServer.start().outbox();
        fill("register@example.com", "secret1");
        signUp();
        Intent next = TestServer.nextScreen(activity);
        assertEquals(EmailVerification.class.getName(), next.getComponent().getClassName());
        assertEquals("register@example.com", outbox.get(outbox.size() - 1).to());
        // Mode 0 is MODE_PRIVATE, the same file the other tests open by constant.
        String id = String.valueOf(activity.getSharedPreferences("lanravio_preferences", 0).getLong("lanravio_id", 0));
        JsonObject user = TestServer.post("getUserDetails", "user_id", id).getAsJsonObject("userdetail");
        assertEquals("1990-05-17", user.get("dob").getAsString());
        assertEquals("Rowing", user.get("sport").getAsString());
        assertEquals("Austria", user.get("country").getAsString());
        // Choosing lb is expected to be stored as weight unit 1, as in the create-profile test.
        assertEquals("1", user.get("weight_unit").getAsString());
    }

    @Test
    public void addressInUseShowsItsMessage() throws Exception {
        // Registered unverified only to occupy the address; the form then tries to sign up with it
        // again.
        TestServer.register("taken@example.com", "secret1", false);
        fill("taken@example.com", "secret1");
        signUp();
        assertEquals(activity.getString(R.string.email_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mismatchedPasswordsStopTheSignUp() {
        fill("mismatch@example.com", "secret2");
        // No wait follows, because the password mismatch is caught on the device before any
        // request.
        activity.findViewById(R.id.registerTextSignUp).performClick();
        assertEquals(activity.getString(R.string.password_not_match),
                ((TextView) activity.findViewById(R.id.registerEditConPassword)).getError().toString());
        // No toast confirms that nothing reached the server.
        assertNull(ShadowToast.getLatestToast());
    }
}
