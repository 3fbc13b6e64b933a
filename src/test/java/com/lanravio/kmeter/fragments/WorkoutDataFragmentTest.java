/*
 * Covers the screen that shows one set's results, reached two ways. runSet stores a selected user
 * and the settings, connects a simulated sensor on the home tab and plays reps until the set stops
 * and its results open. openSavedSet instead opens a set that was posted to the server from the
 * results tab. Each test logs in a new account first, and the helpers keep the current activity in
 * a field that a rotation must replace. The server's copy of a set, read back through the set list
 * API, is the source for the expected figures, the stored weight and the edited details.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.model.ExerciseModel;
import com.lanravio.kmeter.model.TrainingDataModel;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.WFileUtils;
import com.lanravio.stubsensor.KMeterSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A set's results, from a set run on the sensor stand-in (its figures, saving online, offline and
 * by itself) or opened from the results list (editing the details, updating, sharing).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDataFragmentTest {

    /**
     * Counts logins across tests, so each test gets its own account and its own sets on the
     * server.
     */
    private static int accounts;
    private String me;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // The counter goes up before it is used, so the first account is worker1.
        me = TestServer.logIn("worker" + ++accounts + "@example.com");
    }

    /** Opens the results tab and the one set listed there. */
    private void openSavedSet() throws Exception {
        // Works only after a set has been posted for this account, since the wait needs a first
        // row.
        main = TestServer.openTab(R.id.result);
        TestServer.await(() -> main.findViewById(R.id.recycleResults) != null
                && ((RecyclerView) main.findViewById(R.id.recycleResults)).findViewHolderForAdapterPosition(0) != null);
        // the list asks for its next page at once
        TestServer.settle();
        ((RecyclerView) main.findViewById(R.id.recycleResults)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.resultLinearItem).performClick();
        // Runs the main looper so the set's screen is in place when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private SeekBar seek(int id) {
        return main.findViewById(id);
    }

    /** Picks a row of the list popup that shows. */
    private void pick(int position) {
        // Reads the most recent dialog, so it must be called right after the tap that opens the
        // list popup.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Passes the position as the row id too; no row view is given.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject serverSet(String userId) throws Exception {
        // Returns the first set the server lists for the user; fails if there is none.
        return TestServer.post("getTraningSetList", "user_id", userId, "search_key", "", "page", "0")
                .getAsJsonArray("userdetail").get(0).getAsJsonObject();
    }

    private static UserModel user(String id, String name, String weight, String unit, String coachId) {
        UserModel user = new UserModel();
        user.setUserId(id);
        user.setFirstName(name);
        user.setWeight(weight);
        user.setWeightUnit(unit);
        user.setCoachId(coachId);
        return user;
    }

    /**
     * Selects the user (176 lb) on the phone, connects the sensor on the home tab and plays a set
     * of five reps after a pre rep, which opens its results.
     */
    private void runSet(boolean showResults) throws Exception {
        // The selected user must be stored before the home tab opens, together with the
        // selected_id preference that points to it.
        new MyDatabaseHelper(RuntimeEnvironment.getApplication()).addSelectedUser(user(me, "Ann", "176", "1", me));
        RuntimeEnvironment.getApplication().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).edit()
                .putString("selected_id", me).putInt("stop_at_reps", 5).putBoolean("show_results", showResults).commit();
        // Granted before connecting, so the scan is not held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        KMeterSensor sensor = new KMeterSensor("kMeter 0042", "00:11:22:33:44:55");
        main = TestServer.openTab(R.id.home);
        tap(R.id.homeTextConnectDevice);
        // The sensor advertises only after the connect tap has started the scan; idling lets the
        // device popup show it.
        sensor.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // Chooses the first device the popup lists.
        pick(0);
        tap(R.id.homeImageExerciseStart);
        // Idling after play lets the reps reach the screen and the set stop and open its results.
        sensor.play(0.05, 2, 300, 280, 300, 320, 340, 360);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arithmetic mean of a numeric JSON array; an empty array gives 0.0/0, which is NaN.
     */
    private static double mean(JsonObject set, String key) {
        double sum = 0;
        for (JsonElement value : set.getAsJsonArray(key)) {
            sum += value.getAsDouble();
        }
        return sum / set.getAsJsonArray(key).size();
    }

    private static String oneDecimal(double value) {
        // Cuts the value to one decimal instead of rounding it: 9.99 becomes "9.9", and 2 becomes
        // "2.0".
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.DOWN).toPlainString();
    }

    private boolean savedOnServer() throws Exception {
        // A reply without userdetail means the account has no set on the server.
        return TestServer.post("getTraningSetList", "user_id", me, "search_key", "", "page", "0").has("userdetail");
    }

    @Test
    public void aSetRunShowsResultsThatMatchItsRepsAndIsSavedOnline() throws Exception {
        runSet(true);
        int[] figures = {R.id.workTextAvgPower, R.id.workTextConcretricPower, R.id.workTextEccentricPower,
                R.id.workTextAvgForce, R.id.workTextPeakOverload, R.id.workTextRelativePeakPower, R.id.workTextRangeMotion,
                R.id.workTextAvgSpeed, R.id.workTextPeakSpeed, R.id.workTextGeneratedEnergy, R.id.workTextRepetitions,
                R.id.workTextRepTime, R.id.workTextInertia};
        String[] shown = new String[figures.length];
        // The texts are read before the peak power tap, which changes which sections are shown.
        for (int i = 0; i < figures.length; i++) {
            shown[i] = text(figures[i]);
        }
        tap(R.id.workLLPeakPower);
        assertEquals(View.VISIBLE, main.findViewById(R.id.peak_power_relative_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.average_power_relative_layout).getVisibility());
        // One child per rep, five of them here.
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.concentric_peak_power_linear_layout)).getChildCount());
        tap(R.id.llMoreOrLess);
        // The more/less control toggles its label, and a second tap brings it back.
        assertEquals(main.getString(R.string.less), text(R.id.tvMoreOrLess));
        tap(R.id.llMoreOrLess);
        assertEquals(main.getString(R.string.more), text(R.id.tvMoreOrLess));

        // Next set saves the set and leaves the screen; once the avg power view is gone, the save
        // has been sent.
        tap(R.id.workImageNextSet);
        TestServer.await(() -> main.findViewById(R.id.workTextAvgPower) == null);
        JsonObject set = serverSet(me);
        // The user's 176 lb is stored as 79 with unit 1.
        assertEquals("79", set.get("weight").getAsString());
        assertEquals("1", set.get("weight_unit").getAsString());
        double power = mean(set, "powerAvg"), con = mean(set, "powerCon"), ecc = mean(set, "powerEcc");
        double range = mean(set, "rep_range"), time = mean(set, "duration");
        assertEquals(power, set.get("avg_power").getAsDouble(), 1e-9);
        // Each expected text is rebuilt from the server's per-rep arrays. For example, mean
        // concentric 300 and eccentric 330 give an overload of (330/300-1)*100, shown as "10.0 %",
        // and the relative peak power is the concentric mean divided by the 79 kg weight.
        assertArrayEquals(new String[]{Math.round(power) + " W", Math.round(con) + " W", Math.round(ecc) + " W",
                Math.round(mean(set, "rep_force")) + " N", oneDecimal((ecc / con - 1) * 100) + " %",
                oneDecimal(con / 79) + " W/kg", oneDecimal(range) + " cm", oneDecimal(range * .02 / time) + " m/s",
                oneDecimal(mean(set, "peakSpeed")) + " m/s", oneDecimal(power * time * 5 / 1000) + " kJ", "5",
                oneDecimal(time) + " s", "0.050 kgm2"}, shown);
    }

    @Test
    public void turningThePhoneKeepsTheSetsResults() throws Exception {
        runSet(true);
        // Changing the qualifiers and then running the configuration change recreates the
        // activity, so main must be replaced with the new instance.
        RuntimeEnvironment.setQualifiers("+land");
        main = TestServer.mainLifecycle.configurationChange().get();
        assertTrue(TestServer.shown(main) instanceof WorkoutDataFragment);
        assertEquals("5", text(R.id.workTextRepetitions));
    }

    @Test
    public void offlineTheSetIsKeptOnThePhone() throws Exception {
        runSet(true);
        // With no active network the app treats the phone as offline, so Next set stores the set
        // locally instead of posting it.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(R.id.workImageNextSet);
        List<String> kept = new MyDatabaseHelper(main).getTrainingListData();
        assertEquals(1, kept.size());
        // The stored entry is the set's JSON, read back into the model with Gson.
        TrainingDataModel set = new Gson().fromJson(kept.get(0), TrainingDataModel.class);
        assertEquals(me, set.getUserId());
        assertEquals("79", set.getWeight());
        // One power average per rep.
        assertEquals(5, set.getPowerAvg().size());
        assertFalse(savedOnServer());
    }

    @Test
    public void withResultsHiddenTheSetSavesItselfAfterFiveSecondsWithoutATouch() throws Exception {
        runSet(false);
        // After four quiet seconds nothing has been saved yet; the fifth second triggers the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(savedOnServer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.await(() -> main.findViewById(R.id.workTextAvgPower) == null);
        assertTrue(savedOnServer());
    }

    @Test
    public void aTouchStopsTheAutoSave() throws Exception {
        runSet(false);
        // A single ACTION_DOWN at any point on the window is enough.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Six seconds, longer than the five-second delay, still leaves the set unsaved and on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(savedOnServer());
        assertEquals("5", text(R.id.workTextRepetitions));
    }

    @Test
    public void editedDetailsStayOnReopeningAndOnChoosingTheUser() throws Exception {
        // The second user, registered with the same counter so that email is also unique per test.
        String carl = TestServer.register("carl-w" + accounts + "@example.com", "secret1", true);
        // The set is posted under the logged-in user, with a comment that the edit form should
        // show.
        TestServer.postSet(me, "exercise", "Lunge", "exercise_id", "2", "comment", "heavy");
        MyDatabaseHelper database = new MyDatabaseHelper(RuntimeEnvironment.getApplication());
        // The logged-in user weighs 80 with unit 0; the second user weighs 176 with unit 1, so a
        // switch of user changes the weight sent.
        database.addSelectedUser(user(me, "Ann", "80", "0", me));
        database.addSelectedUser(user(carl, "Carl", "176", "1", me));
        ExerciseModel squat = new ExerciseModel();
        squat.setId("1");
        squat.setTitle("Squat");
        // The local exercise list holds only Squat, so it is the first row of the exercise popup.
        database.addExercise(squat);
        openSavedSet();

        tap(R.id.workTextEdit);
        assertEquals("heavy", text(R.id.editComment));
        // The shown value is one below the progress: progress 8 shows "7" and progress 1 shows
        // "0".
        seek(R.id.seekVas).setProgress(8);
        seek(R.id.seekEps).setProgress(1);
        // Cancel closes the form but keeps what was changed; reopening shows the same values.
        tap(R.id.buttonCancel);
        tap(R.id.workTextEdit);
        assertEquals("7", text(R.id.textVasValue));
        assertEquals("0", text(R.id.textEpsValue));
        assertEquals(8, seek(R.id.seekVas).getProgress());

        ((EditText) main.findViewById(R.id.editComment)).setText("felt heavy");
        // Ann is the popup's heading, Carl its first row
        tap(R.id.textName);
        pick(0);
        tap(R.id.buttonCancel);
        tap(R.id.workTextEdit);
        // Choosing another user keeps the edited ratings and comment.
        assertEquals("Carl", text(R.id.textName));
        assertEquals("7", text(R.id.textVasValue));
        assertEquals("0", text(R.id.textEpsValue));
        assertEquals("felt heavy", text(R.id.editComment));

        tap(R.id.textExercise);
        pick(0);
        assertEquals("Squat", text(R.id.textExercise));
        ShadowToast.reset();
        // The server's reply toast marks the end of the save.
        tap(R.id.buttonSubmit);
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        // The set is now listed under the second user, with the logged-in user as coach.
        JsonObject saved = serverSet(carl);
        assertEquals("felt heavy", saved.get("comment").getAsString());
        assertEquals("7", saved.get("vas").getAsString());
        assertEquals("0", saved.get("eps").getAsString());
        assertEquals("Squat", saved.get("exercise").getAsString());
        assertEquals("1", saved.get("exercise_id").getAsString());
        assertEquals(me, saved.get("coach_id").getAsString());
        // The second user's 176 lb is sent as 79.
        assertEquals("79", saved.get("weight").getAsString());
    }

    @Test
    public void updatingASavedSetKeepsItsExerciseAndItsWeightInKilograms() throws Exception {
        // 176 lb, stored in kilograms with the unit the user weighs in
        TestServer.postSet(me, "exercise", "Lunge", "exercise_id", "2", "weight", "79", "weight_unit", "1");
        // The set opens from the results list, so Next set here updates it instead of saving a new
        // one.
        openSavedSet();
        ShadowToast.reset();
        tap(R.id.workImageNextSet);
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Training set updated", ShadowToast.getTextOfLatestToast());
        JsonObject saved = serverSet(me);
        // The exercise and the weight in kilograms are sent back unchanged.
        assertEquals("2", saved.get("exercise_id").getAsString());
        assertEquals("79", saved.get("weight").getAsString());
        assertEquals("1", saved.get("weight_unit").getAsString());
        // The server's recomputed relative peak power, compared within 0.01.
        assertEquals(5.5, saved.get("relative_peak_power").getAsDouble(), 0.01);
        // back on the results list
        assertEquals(View.VISIBLE, main.findViewById(R.id.recycleResults).getVisibility());
    }

    @Test
    public void sharingWritesThePictureAndSendsItThroughTheFileProvider() throws Exception {
        TestServer.postSet(me);
        // FileProvider keeps its roots across tests, while each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, reached through reflection and cleared before the
        // provider is used.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        openSavedSet();
        tap(R.id.workTextShare);
        // Without the storage permission, the first tap only asks for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the second tap writes the picture and starts the share.
        tap(R.id.workTextShare);
        Intent send;
        // the permission request that the first tap started is not the share
        while (!Intent.ACTION_SEND.equals((send = shadowOf(main).getNextStartedActivity()).getAction())) { }
        assertEquals("image/png", send.getType());
        // The read-URI grant lets the receiving app open the file through the provider.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lanravio.kmeter.fileprovider", picture.getAuthority());
        // The file is found in the app's image folder by the URI's last path segment.
        byte[] png = Files.readAllBytes(new File(WFileUtils.DIR_IMAGE, picture.getLastPathSegment()).toPath());
        // The first four bytes are the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }
}
