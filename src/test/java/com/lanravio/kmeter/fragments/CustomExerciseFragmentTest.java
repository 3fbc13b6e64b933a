/*
 * Tests the custom exercise screen reached from the profile. Each test logs in and seeds exercises
 * on the server through addCustomExercise, as if they were made on another device. It then opens
 * the profile, taps its custom exercise link and reads the titles of the RecyclerView's attached
 * rows. Names are entered through the AlertCustomFragment popup, and deletes go through an
 * AlertWithTwoButton confirmation. Results are checked by the toast text together with the listed
 * titles; deletes are also checked by the server's count and by the exercise table in
 * MyDatabaseHelper.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.model.ExerciseModel;
import com.lanravio.kmeter.popup.AlertCustomFragment;
import com.lanravio.kmeter.popup.AlertWithTwoButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom exercises opened from the profile, against the web API stand-in: add, rename and
 * swipe delete, with the rules for an empty and a taken name.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomExerciseFragmentTest {

    private MainActivity activity;

    /** Logs in with the user's own exercises made on another device and opens Custom exercises. */
    private void openCustomExercises(String email, String... exercises) throws Exception {
        String me = TestServer.logIn(email);
        for (String exercise : exercises) {
            TestServer.post("addCustomExercise", "user_id", me, "title", exercise);
        }
        activity = TestServer.openProfile();
        activity.findViewById(R.id.profileTextCustomExercise).performClick();
        // && binds tighter than ||. An empty account ends the wait on the no-records toast, and
        // one with exercises waits until every seeded title is listed. The exercises.length > 0
        // guard stops an empty list from matching a count of zero before any reply arrives.
        TestServer.await(() -> ShadowToast.getLatestToast() != null || titles().size() == exercises.length && exercises.length > 0);
    }

    private List<String> titles() {
        RecyclerView list = activity.findViewById(R.id.recycleExcercise);
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, not the adapter, so a title counts once its row is
        // laid out. A missing list gives an empty result instead of throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.customTextExercise)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        // indexOf returns -1 for an unlisted title, and getChildAt then returns null, so callers
        // must pass a title that is shown.
        return ((RecyclerView) activity.findViewById(R.id.recycleExcercise)).getChildAt(titles().indexOf(title));
    }

    /** Types the name into the shown name popup and taps its button. */
    private void enterName(String name) {
        View popup = TestServer.dialog(activity, AlertCustomFragment.class);
        ((EditText) popup.findViewById(R.id.editValue)).setText(name);
        // Clearing toasts before submitting lets the checks that follow tell a new toast from one
        // shown earlier.
        ShadowToast.reset();
        popup.findViewById(R.id.buttonSubmit).performClick();
    }

    private void awaitToastAndTitles(String toast, List<String> titles) throws Exception {
        // The wait needs the toast and the titles together, so it cannot pass on a toast shown
        // before the list refreshes.
        TestServer.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && titles().equals(titles));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(titles, titles());
    }

    @Test
    public void addingAnExerciseListsIt() throws Exception {
        openCustomExercises("add@exercise.example");
        // An account with no custom exercises gets the no-records toast, which is also what ended
        // the wait in openCustomExercises.
        assertEquals(activity.getString(R.string.no_record_found), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.imagePlus).performClick();
        enterName("Nordic curl");
        awaitToastAndTitles(activity.getString(R.string.exercise_added_success), List.of("Nordic curl"));
    }

    @Test
    public void renamingAnExerciseListsTheNewName() throws Exception {
        openCustomExercises("rename@exercise.example", "Nordic curl");
        row("Nordic curl").findViewById(R.id.img_edit).performClick();
        // The edit popup must open already filled with the row's current title.
        assertEquals("Nordic curl", ((EditText) TestServer.dialog(activity, AlertCustomFragment.class)
                .findViewById(R.id.editValue)).getText().toString());
        enterName("Nordic hamstring curl");
        awaitToastAndTitles(activity.getString(R.string.exercise_updated_success), List.of("Nordic hamstring curl"));
    }

    @Test
    public void swipeDeletingAnExerciseAfterConfirming() throws Exception {
        openCustomExercises("delete@exercise.example", "Nordic curl", "Copenhagen plank");
        // the copies the home screen keeps on the phone for the results' exercise list
        MyDatabaseHelper phone = new MyDatabaseHelper(activity);
        // Copies each exercise from getExercise into the phone's table, so the seeded ones are
        // there before the delete.
        for (JsonElement exercise : TestServer.post("getExercise", "user_id", activity.appUserId).getAsJsonArray("userdetail")) {
            phone.addExercise(new Gson().fromJson(exercise, ExerciseModel.class));
        }
        row("Nordic curl").findViewById(R.id.FrameDelete).performClick();
        // btn2 declines, so the server must still report both custom exercises.
        TestServer.dialog(activity, AlertWithTwoButton.class).findViewById(R.id.btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts on the server, independent of what the screen shows.
        assertEquals(2, TestServer.post("getCustomExercise", "user_id", activity.appUserId).getAsJsonArray("data").size());
        row("Nordic curl").findViewById(R.id.FrameDelete).performClick();
        ShadowToast.reset();
        TestServer.dialog(activity, AlertWithTwoButton.class).findViewById(R.id.btn1).performClick();
        // The removal toast and the one remaining title must appear together.
        awaitToastAndTitles("Exercise removed", List.of("Copenhagen plank"));
        // The phone's copy must lose the deleted exercise and keep the other.
        assertTrue(phone.getExercises().stream().noneMatch(exercise -> exercise.getTitle().equals("Nordic curl")));
        assertTrue(phone.getExercises().stream().anyMatch(exercise -> exercise.getTitle().equals("Copenhagen plank")));
    }

    @Test
    public void anEmptyNameSendsNothingAndATakenOneGetsTheServersMessage() throws Exception {
        openCustomExercises("rules@exercise.example", "Nordic curl");
        activity.findViewById(R.id.imagePlus).performClick();
        // An empty name is rejected before any request: no toast appears and the server still has
        // one exercise.
        enterName("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, TestServer.post("getCustomExercise", "user_id", activity.appUserId).getAsJsonArray("data").size());
        activity.findViewById(R.id.imagePlus).performClick();
        // Squat is not among this account's custom exercises, yet it counts as taken, and the
        // toast carries the server's message.
        enterName("Squat");
        awaitToastAndTitles("An exercise named Squat already exists", List.of("Nordic curl"));
    }
}
