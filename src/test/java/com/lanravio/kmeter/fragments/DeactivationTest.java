package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An account the admin deactivated: OK on the popup of the athlete selection or of the results
 * logs out and wipes the local data.
 */
@RunWith(RobolectricTestRunner.class)
public class DeactivationTest {

    private final MyDatabaseHelper database = new MyDatabaseHelper(RuntimeEnvironment.getApplication());
    private MainActivity main;

    /** A deactivated user with an athlete chosen earlier, on Main's data screen, then on the tab. */
    private void openDeactivated(String email, int tab) throws Exception {
        UserModel chosen = new UserModel();
        chosen.setUserId(TestServer.logIn(email));
        database.addSelectedUser(chosen);
        // a local user keeps the data screen until the tab is tapped
        TestServer.post("addLocalUser", "user_id", chosen.getUserId(), "device_token", "old-phone",
                "user_list", "[{\"id\": \"1\", \"name\": \"Bo\"}]");
        TestServer.start().deactivate(email);
        main = TestServer.openMain();
        RecyclerView users = main.findViewById(R.id.userRecyclerview);
        TestServer.await(() -> users.getAdapter() != null);
        main.findViewById(tab).performClick();
        // the screen's own check of the account opens the popup
        TestServer.await(() -> main.getSupportFragmentManager().getFragments().size() > 1);
    }

    private void okLogsOut() {
        TestServer.tapInPopup(main, R.id.btn1);
        assertTrue(main.isFinishing());
        Intent next = TestServer.nextScreen(main);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, main.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).getAll().size());
        assertEquals(0, database.getSelectedUsersList().size());
    }

    @Test
    public void okOnTheSelectionsPopupLogsOut() throws Exception {
        openDeactivated("deactivated-selection@example.com", R.id.btnskip);
        assertTrue(TestServer.shown(main) instanceof UserSelectionFragment);
        okLogsOut();
    }

    @Test
    public void okOnTheResultsPopupLogsOut() throws Exception {
        openDeactivated("deactivated-results@example.com", R.id.result);
        assertTrue(TestServer.shown(main) instanceof AllResultsFragment);
        okLogsOut();
    }
}
