package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.popup.ScannedDevicePopup;
import com.lanravio.stubsensor.KMeterSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The training screen's jobs, from MainActivity's home tab, with the sensor stand-in and the web
 * API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private static int users;
    private MainActivity activity;
    private KMeterSensor sensor;

    @Before
    public void openHome() throws Exception {
        TestServer.logIn("home" + users++ + "@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensor = new KMeterSensor("kMeter 0042", "00:11:22:33:44:55");
    }

    private void open() throws Exception {
        activity = TestServer.openMain();
        activity.findViewById(R.id.home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    /** Taps the connect label, lets the sensor answer the scan and picks it in the device popup. */
    private void connect() {
        activity.findViewById(R.id.homeTextConnectDevice).performClick();
        sensor.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = shown(ScannedDevicePopup.class).getDialog().findViewById(R.id.listView);
        devices.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSetOfFiveRepsAfterAPreRepOpensItsResults() throws Exception {
        activityPreferences().edit().putInt("stop_at_reps", 5).commit();
        open();
        connect();
        assertTrue(sensor.notifying());
        TextView average = activity.findViewById(R.id.average_power_value);
        activity.findViewById(R.id.homeImageExerciseStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sensor.play(0.05, 2, 300, 300, 300, 300, 300, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Integer.parseInt(average.getText().toString()) > 250);
        assertTrue(shown(WorkoutDataFragment.class) != null);
        assertEquals("5", ((TextView) activity.findViewById(R.id.workTextRepetitions)).getText().toString());
    }

    private android.content.SharedPreferences activityPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
    }
}
