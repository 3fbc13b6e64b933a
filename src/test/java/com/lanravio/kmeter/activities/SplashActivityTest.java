/*
 * Drives the splash screen under Robolectric. Each test launches it, lets three seconds of
 * main-looper time pass so its delayed routing runs, then checks which screen it started and what
 * it left in the lanravio_preferences file. A fresh install must end on the login screen with
 * default stop limits and body values written. Stored preferences for a logged-in, verified user
 * must lead to the main screen instead. TestServer.start runs before each test.
 */
package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lanravio.kmeter.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The launch job: the splash writes its defaults on a fresh install and routes after its delay.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Read through the application context with the same name and mode, so the test sees the same
     * preferences file the splash writes. Reads made after launch therefore see its changes.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        TestServer.start();
    }

    /** Launches the splash, lets its delay pass and returns the app screen it started. */
    private String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of simulated time on the main looper must cover the splash's delay.
        // Without idleFor, the routing posted for later would not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = TestServer.nextScreen(splash);
        // The splash must also finish itself when it routes.
        assertEquals(true, splash.isFinishing());
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallWritesDefaultsAndOpensLogin() {
        assertEquals(LoginActivity.class.getName(), launch());
        // Each getter's fallback differs from the expected value, so each assertion passes only if
        // the splash actually wrote that key.
        assertEquals(false, preferences.getBoolean("first_time_opened", true));
        assertEquals(10, preferences.getInt("stop_at_reps", 0));
        assertEquals(30, preferences.getInt("stop_at_time", 0));
        assertEquals(300, preferences.getInt("stop_at_power", 0));
        assertEquals(90, preferences.getInt("stop_at_power_percent", 0));
        assertEquals("75", preferences.getString("weight", ""));
        assertEquals("180", preferences.getString("height", ""));
    }

    @Test
    public void storedVerifiedUserOpensMain() {
        // commit writes synchronously, unlike apply, so the values are stored before the splash
        // reads them.
        preferences.edit().putBoolean("first_time_opened", false).putLong("lanravio_id", 7)
                .putBoolean("user_verify", true).putBoolean("connected", true).commit();
        // This launch runs after storing a logged-in, verified user. The stop_at_reps read below
        // falls back to 0, so it passes only if this launch wrote no defaults.
        assertEquals(MainActivity.class.getName(), launch());
        // a later start keeps the user's settings and resets only the connection state
        assertEquals(0, preferences.getInt("stop_at_reps", 0));
        assertEquals(false, preferences.getBoolean("connected", true));
    }
}
