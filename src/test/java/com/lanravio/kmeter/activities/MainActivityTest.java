/*
 * Checks the main activity's shell: which fragment shows first for a logged-in user, how the
 * footer tabs and back navigation move between fragments, and how a granted storage permission
 * produces a screenshot. TestServer.logIn, openMain and shown prepare the user, open the activity
 * and report the fragment on display. tap turns a view id into a click, or 0 into a back press,
 * and returns the fragment shown afterwards. The screenshot test calls the permission callback
 * directly and inspects the image directory after each toast.
 */
package com.lanravio.kmeter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.fragments.AllResultsFragment;
import com.lanravio.kmeter.fragments.DataFragment;
import com.lanravio.kmeter.fragments.HomeFragment;
import com.lanravio.kmeter.fragments.ProfileFragment;
import com.lanravio.kmeter.utils.WFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The main shell: the first screen of a complete profile, the footer tabs and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    /**
     * 0 is reserved for back, which is safe because Android resource ids are never 0.
     */
    private Fragment tap(int id) {
        if (id == 0) {
            main.onBackPressed();
        } else {
            main.findViewById(id).performClick();
        }
        return TestServer.shown(main);
    }

    @Test
    public void tabsOpenTheirScreensAndBackLeadsHomeThenOut() throws Exception {
        // a local user keeps the data screen from going on to the athlete selection
        TestServer.post("addLocalUser", "user_id", TestServer.logIn("shell@example.com"), "device_token", "old-phone",
                "user_list", "[{\"id\": \"1\", \"name\": \"Bo\"}]");
        // The first screen is the data fragment, with the footer hidden until a tab is used.
        main = TestServer.openMain();
        assertTrue(TestServer.shown(main) instanceof DataFragment);
        assertEquals(View.GONE, main.findViewById(R.id.footerMenu).getVisibility());

        assertTrue(tap(R.id.result) instanceof AllResultsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.footerMenu).getVisibility());
        // Back from any tab other than home is expected to land on home rather than leave.
        assertTrue(tap(0) instanceof HomeFragment);
        assertTrue(tap(R.id.imageProfile) instanceof ProfileFragment);
        Fragment home = tap(0);
        assertTrue(home instanceof HomeFragment);
        Fragment newHome = tap(R.id.home);
        // Tapping Home while already home builds a new fragment instance, so identity differs even
        // though the type matches.
        assertTrue(newHome instanceof HomeFragment && newHome != home);
        // Back from home ends the activity.
        tap(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachGrantedScreenshotWritesOnePictureAndSaysSo() throws Exception {
        TestServer.logIn("shot@example.com");
        main = TestServer.openMain();
        long[] sizes = new long[2];
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            // 1001 is the request code the activity is expected to answer with a screenshot when
            // the permission is granted.
            main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            TestServer.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(main.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());
            // Only files with this prefix are counted; sorting by name and taking the last assumes
            // newer names sort after older ones.
            File[] shots = new File(WFileUtils.DIR_IMAGE).listFiles((dir, name) -> name.startsWith("Lanravio-Workout-"));
            Arrays.sort(shots);
            // Records the size of the newest picture each round, for the comparison below.
            sizes[i] = shots[shots.length - 1].length();
        }
        // the second picture holds itself alone, not the first one before it
        assertEquals(sizes[0], sizes[1]);
    }
}
