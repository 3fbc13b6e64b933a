/*
 * Drives the athlete selection screen that the main screen moves on to when the phone holds no
 * selected users. The tests link users through server API calls, tap rows in a chosen order and
 * press Continue. They then read the app's own SQLite helper to check which users are stored as
 * selected and in which order. The other tests store training sets in that same database before
 * the screen opens and confirm the upload popup, which sends them; a set leaves the phone only
 * when the server accepts it.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The athlete selection: choosing the athletes in order, and the upload of sets saved offline.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSelectionFragmentTest {

    /**
     * Opens the same database the app writes to, so the tests can seed sets and read selections
     * without going through the UI.
     */
    private final MyDatabaseHelper database = new MyDatabaseHelper(RuntimeEnvironment.getApplication());
    /**
     * Set by openSelection, which each test calls after seeding the server and the database.
     */
    private MainActivity main;

    /** Opens Main for a user without local users, so the data screen goes on to the selection. */
    private void openSelection() throws Exception {
        // The caller must log in, and seed any offline sets, before this; the selection screen is
        // reached only after the data screen has run.
        main = TestServer.openMain();
        TestServer.await(() -> TestServer.shown(main) instanceof UserSelectionFragment);
    }

    @Test
    public void athletesAreStoredInTheOrderChosen() throws Exception {
        // The logged-in coach is listed on the selection screen along with the clients.
        String coach = TestServer.logIn("trainer@example.com");
        String client = TestServer.register("athlete@example.com", "secret1", true);
        // These two calls link the new client to the coach on the server, so the list holds two
        // users: the coach and the client.
        TestServer.post("addClient", "user_id", coach, "user_email", "athlete@example.com");
        TestServer.post("clientAction", "user_id", client, "coach_id", coach, "action", "1");
        openSelection();
        RecyclerView users = main.findViewById(R.id.lvUserList);
        // The adapter is created only once the user list arrives, hence the null check inside the
        // wait.
        TestServer.await(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 2);

        // Continue with nobody selected shows a toast and stays on this screen.
        main.findViewById(R.id.buttonContinue).performClick();
        assertEquals(main.getString(R.string.please_select_user), ShadowToast.getTextOfLatestToast());
        // Rows are numbered in tap order, so tapping row 1 (the client) before row 0 (the coach)
        // stores the client with selected value 1 and the coach with 2.
        TestServer.tapRow(users, 1, R.id.userLinearItem);
        TestServer.tapRow(users, 0, R.id.userLinearItem);
        main.findViewById(R.id.buttonContinue).performClick();

        assertTrue(TestServer.shown(main) instanceof HomeFragment);
        // The stored list comes back in selection order, which is why index 0 is the client here.
        List<UserModel> chosen = database.getSelectedUsersList();
        assertEquals(client, chosen.get(0).getUserId());
        assertEquals(1, (int) chosen.get(0).getSelectedValue());
        assertEquals(coach, chosen.get(1).getUserId());
        assertEquals(2, (int) chosen.get(1).getSelectedValue());
    }

    @Test
    public void anAthleteChosenBeforeASearchStaysChosen() throws Exception {
        String coach = TestServer.logIn("searching-trainer@example.com");
        // The client is given a first name so the search text below matches only that row.
        String client = TestServer.post("userRegister", "email", "bea@example.com", "password", "secret1",
                "first_name", "Bea").get("user_id").getAsString();
        TestServer.post("addClient", "user_id", coach, "user_email", "bea@example.com");
        TestServer.post("clientAction", "user_id", client, "coach_id", coach, "action", "1");
        openSelection();
        RecyclerView users = main.findViewById(R.id.lvUserList);
        TestServer.await(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 2);

        // Row 0 is the coach, selected before the list is filtered.
        TestServer.tapRow(users, 0, R.id.userLinearItem);
        ((EditText) main.findViewById(R.id.edSearchText)).setText("bea");
        // Filtering rebuilds the list, so the wait is on the laid-out child count, which drops to
        // the one matching row.
        TestServer.await(() -> users.getChildCount() == 1);
        // Row 0 of the filtered list is now the client.
        TestServer.tapRow(users, 0, R.id.userLinearItem);
        main.findViewById(R.id.buttonContinue).performClick();

        List<UserModel> chosen = database.getSelectedUsersList();
        // The coach selected before the search is still counted, and the search match comes
        // second.
        assertEquals(2, chosen.size());
        assertEquals(coach, chosen.get(0).getUserId());
        assertEquals(client, chosen.get(1).getUserId());
    }

    @Test
    public void eachAcceptedOfflineSetLeavesTheDeviceOnceARefusedOneStays() throws Exception {
        String id = TestServer.logIn("offline-sets@example.com");
        // Two sets belong to the logged-in user; the third carries a user id the server rejects.
        for (String[] set : new String[][]{{id, "2026-12-01 10:00:00"}, {id, "2026-12-01 11:00:00"}, {"999999", "2026-12-01 12:00:00"}}) {
            // Each entry is stored as its JSON text, keyed by its set date.
            database.addTrainingData("{\"user_id\": \"" + set[0] + "\", \"set_date\": \"" + set[1] + "\", \"exercise\": \"Squat\"}", set[1]);
        }
        openSelection();
        // Confirms the popup that offers to upload the stored sets.
        TestServer.tapInPopup(main, R.id.btn1);
        // Each accepted upload deletes its row, so the count falls from three to one.
        TestServer.await(() -> database.getTrainingListData().size() == 1);

        assertEquals(1, database.getTrainingListData().size());
        // The set left behind is the one the server refused.
        assertTrue(database.getTrainingListData().get(0).contains("999999"));
        // The server holds the two accepted sets once each, not one copy per upload attempt.
        assertEquals(2, TestServer.post("getTraningSetList", "user_id", id, "coach_id", id, "search_key", "", "page", "0")
                .getAsJsonArray("userdetail").size());
    }

    @Test
    public void aSetSentJustBeforeContinuingStillLeavesTheDevice() throws Exception {
        String id = TestServer.logIn("leaving@example.com");
        database.addTrainingData("{\"user_id\": \"" + id + "\", \"set_date\": \"2026-12-02 10:00:00\", \"exercise\": \"Squat\"}", "2026-12-02 10:00:00");
        openSelection();
        RecyclerView users = main.findViewById(R.id.lvUserList);
        // Exactly one user row, the logged-in user, once the list has loaded.
        TestServer.await(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1);
        // the upload's reply lands only when the main looper runs again, after Continue
        List<Fragment> shown = main.getSupportFragmentManager().getFragments();
        ((DialogFragment) shown.get(shown.size() - 1)).getDialog().findViewById(R.id.btn1).performClick();
        // The user row is tapped by adapter position, so it works whether or not the row is laid
        // out yet.
        users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userLinearItem).performClick();
        main.findViewById(R.id.buttonContinue).performClick();
        // Commits the move to the next screen at once, before the upload's reply is processed.
        main.getSupportFragmentManager().executePendingTransactions();
        // The reply still deletes the stored set after the selection screen has gone.
        TestServer.await(() -> database.getTrainingListData().isEmpty());
        assertTrue(database.getTrainingListData().isEmpty());
    }
}
