/*
 * Exercises the results tab of the main activity against the test server. Sets are posted for the
 * logged-in account through TestServer, the tab is opened, and the RecyclerView's adapter is read
 * row by row. Rows are bound through a fresh view holder, so rows off screen can be read too. The
 * server's own count of sets is asked for directly, to check that a declined delete left it alone
 * and a confirmed one removed a set. The user popup behind the name view switches the list to a
 * client's sets; search, paging on scroll and opening a past set's detail are covered as well.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The results list: one's own and a client's sets from the server, search, paging, delete, and
 * a past set opened with the values stored with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AllResultsFragmentTest {

    private static int accounts;
    private String me;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        me = TestServer.logIn("results" + ++accounts + "@example.com");
    }

    /**
     * Opens the results tab and waits for the first page, and for the next page that the list asks
     * for at once.
     */
    private RecyclerView openResults(int rows) throws Exception {
        main = TestServer.openTab(R.id.result);
        // Waits until the adapter holds exactly the given number of rows. list() and its adapter
        // are checked for null first, because the tab's views may not exist yet.
        TestServer.await(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
        // settle lets the next-page request, which the list makes at once, complete. Its reply
        // then cannot land in the middle of the test's later steps.
        TestServer.settle();
        return list();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recycleResults);
    }

    /** The text of a view in the list's row, bound as the list binds it. */
    private String text(int row, int id) {
        RecyclerView.Adapter adapter = list().getAdapter();
        // A new holder of view type 0 is bound to the row, so rows outside the visible window can
        // be read. This relies on every row using that one type.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), 0);
        adapter.bindViewHolder(holder, row);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private int serverSets(String userId) throws Exception {
        JsonObject reply = TestServer.post("getTraningSetList", "user_id", userId, "search_key", "", "page", "0");
        // A reply lacking the userdetail array counts as zero sets, so the helper does not throw
        // on an account with none.
        return reply.has("userdetail") ? reply.getAsJsonArray("userdetail").size() : 0;
    }

    private void tapDialog(int id) {
        // Idling first lets the confirmation dialog opened by the click appear before
        // getLatestDialog looks for it. Idling afterwards lets the chosen action run.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsOwnSetsAndAClientsAfterChoosingTheClient() throws Exception {
        String carl = TestServer.register("results-carl" + accounts + "@example.com", "secret1", true);
        TestServer.post("updateProfile", "user_id", carl, "first_name", "Carl");
        // The user adds the client by email; the client's clientAction reply then completes the
        // link, which the popup listing the client later confirms.
        TestServer.post("addClient", "user_id", me, "user_email", "results-carl" + accounts + "@example.com");
        TestServer.post("clientAction", "user_id", carl, "coach_id", me, "action", "1");
        TestServer.postSet(me, "comment", "mine");
        // The client's set carries this user's id as coach_id. The list opens on the user's own
        // sets only, so openResults waits for one row.
        TestServer.postSet(carl, "comment", "his", "coach_id", me);
        openResults(1);
        assertEquals("mine", text(0, R.id.resultTextComments));
        // the clients arrive after the user's own details: until then the popup lists the user alone
        TestServer.await(() -> {
            main.findViewById(R.id.resultTextName).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
            // A popup that still lists only the user is dismissed, so the next click opens a fresh
            // one once the clients have arrived.
            if (users.getCount() == 1) ShadowDialog.getLatestDialog().dismiss();
            return users.getCount() > 1;
        });
        assertEquals("Ann", ((TextView) main.findViewById(R.id.resultTextName)).getText().toString());
        ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals("Carl", ((TextView) users.getAdapter().getView(1, null, users)).getText().toString());
        // Position 0 is the user and position 1 the client. Clicking the client reloads the list
        // with that client's sets.
        users.performItemClick(null, 1, 1);
        // The wait is on the comment rather than the row count, because both lists hold exactly
        // one row.
        TestServer.await(() -> "his".equals(text(0, R.id.resultTextComments)));
        assertEquals("Carl", text(0, R.id.resultTextName));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void searchShowsTheMatchingSetsAndCancelAllAgain() throws Exception {
        TestServer.postSet(me, "exercise", "Squat");
        TestServer.postSet(me, "exercise", "Lunge", "exercise_id", "2");
        openResults(2);
        ((EditText) main.findViewById(R.id.edSearchText)).setText("lunge");
        // The search term is typed in lowercase yet must still find the set named Lunge.
        main.findViewById(R.id.imageSearch).performClick();
        TestServer.await(() -> list().getAdapter().getItemCount() == 1);
        assertEquals("Lunge", text(0, R.id.resultTextExercise));

        main.findViewById(R.id.imageCancel).performClick();
        TestServer.await(() -> list().getAdapter().getItemCount() == 2);
        // Cancel must also empty the search box, besides restoring the full list.
        assertEquals("", ((EditText) main.findViewById(R.id.edSearchText)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Twelve sets exceed one page: openResults(10) waits for the first ten.
        for (int i = 0; i < 12; i++) {
            TestServer.postSet(me, "comment", "set " + i);
        }
        openResults(10);
        // Scrolling to row 9, the last one loaded, asks for the next page, which adds the
        // remaining two sets.
        list().scrollToPosition(9);
        TestServer.await(() -> list().getAdapter().getItemCount() == 12);
        assertEquals(12, list().getAdapter().getItemCount());
        // Newest first: the set labelled set 0, posted first, ends the list at row 11.
        assertEquals("set 0", text(11, R.id.resultTextComments));
    }

    @Test
    public void deletesASetOnlyAfterConfirming() throws Exception {
        TestServer.postSet(me, "comment", "first");
        TestServer.postSet(me, "comment", "second");
        openResults(2);
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.resultFrameDelete).performClick();
        // btn2 declines the delete, so the server must still hold both sets.
        tapDialog(R.id.btn2);
        assertEquals(2, serverSets(me));

        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.resultFrameDelete).performClick();
        // btn1 confirms. Row 0 is the newer set, second, so only first is left.
        tapDialog(R.id.btn1);
        TestServer.await(() -> list().getAdapter().getItemCount() == 1);
        assertEquals("first", text(0, R.id.resultTextComments));
        assertEquals(1, serverSets(me));
    }

    @Test
    public void aPastSetOfAUserWhoWeighsInPoundsShowsTheStoredValues() throws Exception {
        // 176 lb, stored in kilograms with the unit the user weighs in
        TestServer.postSet(me, "weight", "79", "weight_unit", "1", "vas", "7", "comment", "heavy");
        openResults(1);
        // Tapping the row's item layout opens that set's detail screen; idle lets it finish before
        // its views are read.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.resultLinearItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 435 W divided by the stored 79 kg gives 5.5, the figure expected below; dividing by 176
        // would give about 2.5.
        assertEquals("310 W", ((TextView) main.findViewById(R.id.workTextAvgPower)).getText().toString());
        assertEquals("435 W", ((TextView) main.findViewById(R.id.workTextConcretricPower)).getText().toString());
        assertEquals("810 N", ((TextView) main.findViewById(R.id.workTextAvgForce)).getText().toString());
        assertEquals("5.5 W/kg", ((TextView) main.findViewById(R.id.workTextRelativePeakPower)).getText().toString());
        assertEquals("7", ((TextView) main.findViewById(R.id.workTextVas)).getText().toString());
        assertEquals("heavy", ((TextView) main.findViewById(R.id.workEditComment)).getText().toString());
    }
}
