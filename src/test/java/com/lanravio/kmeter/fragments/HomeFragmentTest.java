/*
 * Drives the home tab of MainActivity through Robolectric. Each test logs in a new account, opens
 * the tab and then works its controls. It pairs with a KMeterSensor that advertises, sends packets
 * and plays pulls, and the results show up on the screen, in stored preferences, in the spoken
 * words and in toasts. The private helpers form one path: open fills activity, tap and pick click
 * and then run the main looper, shown finds a fragment, and startSet chains stored settings, open,
 * connect and Start. Most tests need open to have run before any helper that reads activity.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.popup.AlertCustomFragment;
import com.lanravio.kmeter.popup.AlertDialog;
import com.lanravio.kmeter.popup.AlertExerciseListFragment;
import com.lanravio.kmeter.popup.AlertSetFragment;
import com.lanravio.kmeter.popup.AlertUserListFragment;
import com.lanravio.kmeter.popup.AlertWithTwoButton;
import com.lanravio.kmeter.popup.ScannedDevicePopup;
import com.lanravio.stubsensor.KMeterSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The training screen's jobs, from MainActivity's home tab, with the sensor stand-in and the web
 * API stand-in; then the rules of a set: stop conditions, pre reps, voice, packets, battery.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Counts the tests that have logged in; it is static so that the value carries over from one
     * test instance to the next.
     */
    private static int users;
    private String email;
    private MainActivity activity;
    private KMeterSensor sensor;

    @Before
    public void logIn() throws Exception {
        // The counter goes up on every login, so tests that run one after another use different
        // addresses, such as home0 and then home1.
        email = "home" + users++ + "@example.com";
        TestServer.logIn(email);
        // Location is granted by default so that connect() can scan; the permission test denies it
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each test gets a new sensor; the name is the one the connect label shows once the sensor
        // is paired.
        sensor = new KMeterSensor("kMeter 0042", "00:11:22:33:44:55");
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs what is queued on the main looper. Clicks, sensor events and popups take effect only
     * after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() throws Exception {
        // Replaces activity, so any view found before this call belongs to the old screen.
        activity = TestServer.openTab(R.id.home);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first fragment of the given type that the activity's fragment manager holds, or
     * null when there is none.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    /**
     * Clicks the row at position in the popup's listView with no row view and an id of 0. The
     * popup must be showing, or shown returns null and the call throws.
     */
    private void pick(Class<? extends DialogFragment> popup, int position) {
        ListView list = shown(popup).getDialog().findViewById(R.id.listView);
        list.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Clicks the view with this id inside the dialog of the popup that is showing, then idles.
     */
    private void tapIn(Class<? extends DialogFragment> popup, int id) {
        shown(popup).getDialog().findViewById(id).performClick();
        idle();
    }

    /** Taps the connect label, lets the sensor answer the scan and picks it in the device popup. */
    private void connect() {
        // The label starts the scan. The sensor advertises only after that, and idling lets the
        // device popup list it so that row 0 can be picked.
        tap(R.id.homeTextConnectDevice);
        sensor.advertise();
        idle();
        pick(ScannedDevicePopup.class, 0);
    }

    /** Opens the screen with these settings stored, connects the sensor and taps Start. */
    private void startSet(Object... keysAndValues) throws Exception {
        // Takes keys and values in turns, each value an Integer, and commits each one before open
        // so the screen reads them on creation; an odd count of arguments throws.
        for (int i = 0; i < keysAndValues.length; i += 2)
            preferences().edit().putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]).commit();
        open();
        connect();
        tap(R.id.homeImageExerciseStart);
    }

    /** Plays pulls on the default one large weight (0.05 kg·m²), 2 s each. */
    private void play(double... watts) {
        // One pull per value, each with an inertia of 0.05 and lasting 2 s; idling lets the screen
        // handle every sample.
        sensor.play(0.05, 2, watts);
        idle();
    }

    /** The count of reps on the results screen the set opened, or null while none opened. */
    private String resultReps() {
        return shown(WorkoutDataFragment.class) == null ? null : text(R.id.workTextRepetitions);
    }

    private List<String> spoken() {
        List<String> words = new ArrayList<>();
        // Empty utterances are left out so that the lists compare only the words that were said.
        for (String text : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList())
            if (!text.isEmpty()) words.add(text);
        return words;
    }

    @Test
    public void theInertiaLabelShowsTheWeightsToTheThirdDecimal() throws Exception {
        // Stores one weight of one size and three of another before the screen opens, and the
        // label reads them; only the suffix is checked.
        preferences().edit().putInt("inertia_xsmall", 1).putInt("inertia_small", 3).commit();
        open();
        assertTrue(text(R.id.tvInertia), text(R.id.tvInertia).endsWith(" 0.035 kgm2"));
    }

    @Test
    public void theScreensClockStopsWithTheScreen() throws Exception {
        open();
        View addExercise = activity.findViewById(R.id.homeRelativeAddExercise);
        // Ends the activity's lifecycle, and then a hidden view is watched for 3 s. It must stay
        // hidden, so nothing that runs after destruction may show it again.
        TestServer.mainLifecycle.pause().stop().destroy();
        addExercise.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, addExercise.getVisibility());
    }

    @Test
    public void exercisesComeFromTheServerAndArePickedByArrowOrList() throws Exception {
        open();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The exercises load from the server without blocking, so the adapter is awaited before it
        // is counted.
        TestServer.await(() -> pager.getAdapter() != null);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals("Squat", text(R.id.tvExercise));
        // The next arrow moves the pager one item on, from Squat at 0 to Lunge at 1.
        tap(R.id.imNext);
        assertEquals("Lunge", text(R.id.tvExercise));
        assertEquals(1, pager.getCurrentItem());
        tap(R.id.tvExercise);
        // Picking row 2 of the list moves the pager to 2 as well. The id that is stored must match
        // the third exercise in the local database.
        pick(AlertExerciseListFragment.class, 2);
        assertEquals("Deadlift", text(R.id.tvExercise));
        assertEquals(2, pager.getCurrentItem());
        String deadlift = new MyDatabaseHelper(activity).getExercises().get(2).getId();
        assertEquals(deadlift, preferences().getString("selected_exercise_id", ""));
    }

    @Test
    public void aCustomExerciseIsAddedOnTheServerAndListed() throws Exception {
        open();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TestServer.await(() -> pager.getAdapter() != null);
        tap(R.id.tvExercise);
        // The list's footer opens the popup for a custom exercise, whose text field takes the
        // title.
        tapIn(AlertExerciseListFragment.class, R.id.tvFooter);
        ((EditText) shown(AlertCustomFragment.class).getDialog().findViewById(R.id.editValue)).setText("Step up");
        tapIn(AlertCustomFragment.class, R.id.buttonSubmit);
        // The server adds the exercise, so the count rises from 7 to 8 once the list has loaded
        // again.
        TestServer.await(() -> pager.getAdapter().getCount() == 8);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals("Step up", new MyDatabaseHelper(activity).getExercises().get(6).getTitle());
    }

    @Test
    public void offlineTheExercisesComeFromTheLocalDatabase() throws Exception {
        open();
        // The first open fills the local database from the server, and only then is the active
        // network removed.
        TestServer.await(() -> ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // Opens the screen a second time with no active network. The pager then comes from the
        // local database, which the test expects to hold six exercises.
        open();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Squat", text(R.id.tvExercise));
    }

    @Test
    public void theTrainingUserIsChosenFromTheSelectedUsers() throws Exception {
        MyDatabaseHelper database = new MyDatabaseHelper(RuntimeEnvironment.getApplication());
        // Bea is stored with id 71 and Cal with id 72, in that order; the label shows the first
        // one.
        for (String name : new String[]{"Bea", "Cal"}) {
            UserModel user = new UserModel();
            user.setUserId(name.equals("Bea") ? "71" : "72");
            user.setFirstName(name);
            database.addSelectedUser(user);
        }
        open();
        assertEquals("Bea", text(R.id.tvUsername));
        tap(R.id.tvUsername);
        pick(AlertUserListFragment.class, 1);
        assertEquals("Cal", text(R.id.tvUsername));
        assertEquals("72", preferences().getString("selected_id", ""));
        tap(R.id.tvUsername);
        // Row 2 lies past the two users, and picking it opens UserSelectionFragment instead of
        // choosing a user.
        pick(AlertUserListFragment.class, 2);
        assertNotNull(shown(UserSelectionFragment.class));
    }

    @Test
    public void theSensorIsFoundConnectedRescannedAndDisconnected() throws Exception {
        open();
        tap(R.id.homeTextConnectDevice);
        // The label reads connecting while the scan runs.
        assertEquals(activity.getString(R.string.connecting), text(R.id.homeTextConnectDevice));
        sensor.advertise();
        idle();
        // Refresh scans again, so the sensor has to advertise once more before the popup can list
        // it.
        tapIn(ScannedDevicePopup.class, R.id.textRefresh);
        sensor.advertise();
        idle();
        pick(ScannedDevicePopup.class, 0);
        assertEquals("kMeter 0042", text(R.id.homeTextConnectDevice));
        // Once connected, the sensor is notifying and the preference "connected" is true;
        // disconnecting turns both back.
        assertTrue(sensor.notifying());
        assertTrue(preferences().getBoolean("connected", false));
        tap(R.id.homeTextConnectDevice);
        tapIn(ScannedDevicePopup.class, R.id.textDisconnect);
        assertEquals(activity.getString(R.string.kmeter_not_connected), text(R.id.homeTextConnectDevice));
        assertFalse(sensor.notifying());
        assertFalse(preferences().getBoolean("connected", true));
    }

    @Test
    public void aNewHomeScreenDisconnectsTheSensorAnEarlierOneConnected() throws Exception {
        open();
        connect();
        // Tapping the home tab again makes a new home screen. It still shows the device that the
        // earlier screen connected, and it can disconnect that device.
        tap(R.id.home);
        assertEquals("kMeter 0042", text(R.id.homeTextConnectDevice));
        tap(R.id.homeTextConnectDevice);
        tapIn(ScannedDevicePopup.class, R.id.textDisconnect);
        assertFalse(sensor.notifying());
    }

    @Test
    public void connectingAsksForLocationThenBluetoothAndFindsNoSensorAfterFiveSeconds() throws Exception {
        // The steps come in order: with location denied, the first tap asks for the permission;
        // with Bluetooth off, the second tap asks to enable it; the third tap scans.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        tap(R.id.homeTextConnectDevice);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.homeTextConnectDevice);
        String request = null;
        // Reads every activity started for a result and keeps the action of the last one.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            request = started.intent.getAction();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tap(R.id.homeTextConnectDevice);
        // No sensor advertises, so after 5 s the scan ends with a toast and the label goes back to
        // not connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(activity.getString(R.string.no_device_found), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.kmeter_not_connected), text(R.id.homeTextConnectDevice));
    }

    @Test
    public void theSettingsAreStoredFromTheirControls() throws Exception {
        open();
        // Each tap on the large plus adds one weight, and the label scales with it: 2 × 0.05 gives
        // 0.100.
        tap(R.id.textLargePlus);
        assertEquals(2, preferences().getInt("inertia_large", 0));
        assertTrue(text(R.id.tvInertia).contains("0.100"));
        // Choosing the time tab stores mode 1, and plus raises the stored time to 35.
        tap(R.id.textTime);
        tap(R.id.textPlus);
        assertEquals(1, preferences().getInt("stop_at_mode", 0));
        assertEquals(35, preferences().getInt("stop_at_time", 0));
        tap(R.id.homePreRepsTwo);
        assertEquals(2, preferences().getInt("pre_reps_count", 0));
        // The switches flip the stored flags: voice turns off and auto start turns on.
        tap(R.id.homeSwitchVoice);
        assertFalse(preferences().getBoolean("auto_voice_mode", true));
        tap(R.id.homeSwitchAutoStart);
        assertTrue(preferences().getBoolean("auto_start_mode", false));
        tap(R.id.img_info);
        assertNotNull(shown(AlertSetFragment.class));
    }

    @Test
    public void startWithoutASensorAsksToConnectFirst() throws Exception {
        open();
        tap(R.id.homeImageExerciseStart);
        // With no sensor, Start shows an AlertDialog and the label stays at start.
        assertNotNull(shown(AlertDialog.class));
        assertEquals(activity.getString(R.string.start), text(R.id.homeImageExerciseStart));
    }

    @Test
    public void aSetOfFiveRepsAfterAPreRepOpensItsResults() throws Exception {
        startSet("stop_at_reps", 5);
        TextView average = activity.findViewById(R.id.average_power_value);
        // Six pulls: the first is the pre rep and the other five reach the limit of 5 reps, so the
        // results screen opens with 5.
        play(300, 300, 300, 300, 300, 300);
        assertTrue(Integer.parseInt(average.getText().toString()) > 250);
        assertEquals("5", resultReps());
    }

    @Test
    public void duringThePreRepsThePowerLabelsStayBlank() throws Exception {
        // No settings are stored, so the set starts with the defaults, and the first pull is a pre
        // rep.
        startSet();
        play(300);
        assertEquals("", text(R.id.average_power_value));
        assertEquals("", text(R.id.concentric_peak_power_value));
        assertEquals("", text(R.id.eccentric_peak_power_value));
    }

    @Test
    public void theChosenStopTabsLimitIsTheOneInForce() throws Exception {
        // Both limits are stored. Tapping the power tab puts 290 W in force, and the text field
        // shows it.
        preferences().edit().putInt("stop_at_power", 290).commit();
        startSet("stop_at_reps", 3);
        tap(R.id.textPowerW);
        assertEquals("290", text(R.id.textValue));
        // The 224 W pull is the first to fall below the 290 W limit.
        play(320, 320, 320, 224, 320, 320, 320);
        assertEquals("3", resultReps());
    }

    @Test
    public void aTimedSetStopsAtItsTime() throws Exception {
        startSet("stop_at_mode", 1, "stop_at_time", 10);
        // At 2 s per pull, the 10 s limit spans five pulls.
        play(300, 300, 300, 300, 300, 300, 300, 300, 300);
        assertEquals("5", resultReps());
    }

    @Test
    public void aPercentSetStopsBelowItsShareOfTheFirstThreeReps() throws Exception {
        startSet("stop_at_mode", 3, "stop_at_power_percent", 90);
        // After the pre rep, the first three reps average 320 W, and 90 % of that is 288 W. The
        // 250 W pull is the fifth rep and the first one under 288, so the set ends at 5.
        play(320, 320, 320, 320, 320, 250, 320, 320);
        assertEquals("5", resultReps());
    }

    @Test
    public void preRepsAreLeftOutOfTheCountAndNoneMeansTheFirstPullCounts() throws Exception {
        startSet("stop_at_reps", 2);
        // A second tap on Start stops the running set, so the number of pre reps can be changed
        // before starting again.
        tap(R.id.homeImageExerciseStart);
        tap(R.id.homePreRepsThree);
        tap(R.id.homeImageExerciseStart);
        // Three pre reps and two counted reps make five pulls, and the result shows 2.
        play(300, 300, 300, 300, 300);
        assertEquals("2", resultReps());
        activity.onBackPressed();
        idle();
        // With the iso choice there are no pre reps, so two pulls give 2.
        tap(R.id.homePreRepsIso);
        tap(R.id.homeImageExerciseStart);
        play(300, 300);
        assertEquals("2", resultReps());
    }

    @Test
    public void voiceCountsTheReps() throws Exception {
        startSet();
        // The first pull is the pre rep and is not counted, so four pulls are spoken as 1, 2 and
        // 3.
        play(300, 300, 300, 300);
        assertEquals(Arrays.asList("1", "2", "3"), spoken());
    }

    @Test
    public void voiceSaysEachRepsPowerToTheTen() throws Exception {
        startSet("voice_mode", 2);
        play(300, 300, 250);
        // the pre rep's power is only an estimate from its rise: twice the rise time stands for its cycle
        assertEquals(Arrays.asList("300", "250"), spoken().subList(1, 3));
    }

    @Test
    public void voiceSaysEachRepsPeakPowerToTheTen() throws Exception {
        startSet("voice_mode", 3);
        play(300, 300, 300);
        // a half-sine pull of 300 W peaks at π/2 · 300 ≈ 471 W
        assertEquals(3, spoken().size());
        for (String watts : spoken())
            assertTrue(watts, watts.endsWith("0") && Math.abs(Integer.parseInt(watts) - 471) < 30);
    }

    @Test
    public void voiceSaysTheSpeedOverTheLastTwoBottoms() throws Exception {
        startSet("voice_mode", 5);
        play(300, 300, 300, 300);
        // 22.2 turns a rep at 17.4 rev/s peak: (22.2 + 22.2² / 16) · 0.02 / 2 s = 0.53, cut to 0.5
        assertEquals(Arrays.asList("0.5", "0.5"), spoken());
    }

    @Test
    public void voiceSaysLowOrHighAgainstTheLimits() throws Exception {
        startSet("voice_mode", 4, "min_limit", 200, "max_limit", 400);
        // The first 300 W pull is the pre rep. After it, 150 is below 200 and 450 is above 400,
        // while 300 between the limits says nothing.
        play(300, 150, 300, 450);
        assertEquals(Arrays.asList("low", "high"), spoken());
    }

    @Test
    public void packetsAreReassembledAndBadOnesDropped() throws Exception {
        startSet();
        View prompt = activity.findViewById(R.id.homeLinearStartPre);
        // The prompt must start out hidden, so that only a packet that is received whole can show
        // it.
        idle();
        assertEquals(View.GONE, prompt.getVisibility());
        // The whole packet is 21 bytes with a header byte in front; the bad sends must leave the
        // prompt hidden.
        byte[] packet = new byte[21];
        packet[0] = 0x0A;
        sensor.send((byte) 1, (byte) 2);                           // no magic
        sensor.send(Arrays.copyOf(packet, 22));                      // too long
        sensor.send(Arrays.copyOf(packet, 13));                      // then a continuation of 7, not 8
        sensor.send(Arrays.copyOfRange(packet, 13, 20));
        assertEquals(View.GONE, prompt.getVisibility());
        // A first part of 13 bytes followed by one of 8 makes up all 21, and the reassembled
        // packet shows the prompt.
        sensor.send(Arrays.copyOf(packet, 13));
        sensor.send(Arrays.copyOfRange(packet, 13, 21));
        assertEquals(View.VISIBLE, prompt.getVisibility());
    }

    @Test
    public void aLowBatteryShowsItsWarning() throws Exception {
        open();
        connect();
        // At 5000 no warning is raised; one less, at 4999, raises the low battery toast.
        sensor.battery(5000);
        sensor.send((byte) 0x0B, (byte) 0x0F, (byte) 0xA0, (byte) 0);
        idle();
        // This needs no toast to have been raised earlier in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
        sensor.battery(4999);
        idle();
        assertEquals(activity.getString(R.string.battery_low), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeactivatedAccountIsWipedFromTheDevice() throws Exception {
        // The server deactivates the account before the screen opens, so the check on opening
        // shows the two-button alert.
        TestServer.start().deactivate(email);
        open();
        TestServer.await(() -> shown(AlertWithTwoButton.class) != null);
        // Confirming clears the stored user id and starts SplashActivity.
        tapIn(AlertWithTwoButton.class, R.id.btn1);
        assertEquals(0, preferences().getLong("lanravio_id", 0));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
