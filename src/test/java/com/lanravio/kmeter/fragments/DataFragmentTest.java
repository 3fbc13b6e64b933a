/*
 * Tests the data screen of the main activity. One test builds the tables of an old local database
 * by hand and runs the splash so the install's token is known. It then opens Main and checks that
 * the server now lists those users and their set with its reps. The other tests seed local users
 * on the server with addLocalUser. They check that with none the screen moves on to
 * UserSelectionFragment, that a delete happens only on the popup's submit button, and that paging
 * carries on after the activity is paused and resumed.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The data screen: the upload of an old install's users and sets, the server's list of local users
 * and deleting one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {

    private MainActivity main;

    private RecyclerView list() {
        return main.findViewById(R.id.userRecyclerview);
    }

    private static JsonArray localUsers(String id) throws Exception {
        JsonObject reply = TestServer.post("getLocalUser", "user_id", id, "page", "0");
        // A reply lacking user_list counts as no users, so the helper does not throw once every
        // user is gone.
        return reply.has("user_list") ? reply.getAsJsonArray("user_list") : new JsonArray();
    }

    @Test
    public void oldInstallsUsersAndSetsGoUpAndAreListed() throws Exception {
        // the tables of the app's first database version, as an old install left them
        SQLiteDatabase db = new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getHelperObject();
        db.execSQL("create table users(_id integer primary key autoincrement,name text,weight text,height text,dob text,gender integer,weightUnit integer,heightUnit integer,team text,club text)");
        db.execSQL("create table trainingSet(_id integer primary key autoincrement,userId integer,date text,exercise text,comment text,isPublic integer,inertia double,vas integer,device text,weight integer)");
        db.execSQL("create table trainingRep(setId integer,duration double,powerAvg double,powerCon double,powerEcc double,peakSpeed double,range double,force double)");
        // Inserts two users, one with weight 72 and unit 0 and one with weight 150 and unit 1; on
        // the fresh table, autoincrement gives them ids 1 and 2.
        db.execSQL("insert into users(name, weight, weightUnit) values (?, ?, ?), (?, ?, ?)", new Object[]{"Bo", "72", 0, "Cy", "150", 1});
        // userId 2 ties this set to the second user inserted.
        db.execSQL("insert into trainingSet(userId, date, exercise) values (?, ?, ?)", new Object[]{2, "2015-03-01 10:00:00", "Squat"});
        // Both reps carry setId 1, the autoincrement id of the only set, so that set should reach
        // the server with two reps.
        db.execSQL("insert into trainingRep(setId, duration, powerAvg) values (?, ?, ?), (?, ?, ?)", new Object[]{1, 1.2, 300, 1, 1.3, 310});
        String id = TestServer.logIn("legacy@example.com");
        // the app starts at the splash screen, which learns this install's token for the uploads
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = TestServer.openMain();
        // Two rows, one per uploaded user, show that the upload and the listing are done.
        TestServer.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);

        JsonArray users = localUsers(id);
        assertEquals("Bo", users.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Cy", users.get(1).getAsJsonObject().get("name").getAsString());
        // The sets are asked for by the user's local id, 2, and the device_token the server stored
        // with that user.
        JsonArray sets = TestServer.post("getLocalUserTrainingSet", "user_id", id, "page", "0", "l_u_id", "2",
                "device_token", users.get(1).getAsJsonObject().get("device_token").getAsString()).getAsJsonArray("set_list");
        assertEquals(1, sets.size());
        assertEquals("Squat", sets.get(0).getAsJsonObject().get("exercise").getAsString());
        assertEquals(2, sets.get(0).getAsJsonObject().getAsJsonArray("reps_data").size());
    }

    @Test
    public void noOldDataAndNoLocalUsersGoOnToTheAthletes() throws Exception {
        TestServer.logIn("no-local-users@example.com");
        main = TestServer.openMain();
        // With no old tables and no local users, the data screen hands over to the athlete
        // selection.
        TestServer.await(() -> TestServer.shown(main) instanceof UserSelectionFragment);
        assertTrue(TestServer.shown(main) instanceof UserSelectionFragment);
    }

    @Test
    public void localUserIsDeletedAfterYesOnlyNotOnNo() throws Exception {
        String id = TestServer.logIn("local-keeper@example.com");
        // user_list is a JSON array sent as a string, with one object per local user holding its
        // local id and name.
        TestServer.post("addLocalUser", "user_id", id, "device_token", "old-phone",
                "user_list", "[{\"id\": \"1\", \"name\": \"Bo\"}, {\"id\": \"2\", \"name\": \"Cy\"}]");
        main = TestServer.openMain();
        TestServer.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
        // the list asks for its next page at once; that reply lands before the delete
        TestServer.settle();

        TestServer.tapRow(list(), 0, R.id.dataImgDelete);
        // Cancel in the popup must leave both users on the server.
        TestServer.tapInPopup(main, R.id.buttonCancel);
        assertEquals(2, localUsers(id).size());

        TestServer.tapRow(list(), 0, R.id.dataImgDelete);
        TestServer.tapInPopup(main, R.id.buttonSubmit);
        TestServer.await(() -> list().getAdapter().getItemCount() == 1);
        // Row 0 held the first user, so only the second remains.
        assertEquals("Local user removed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, localUsers(id).size());
        assertEquals("Cy", localUsers(id).get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void aResumedListGoesOnWithTheNextPage() throws Exception {
        String id = TestServer.logIn("local-pages@example.com");
        StringBuilder users = new StringBuilder("[");
        // 25 users load in pages of ten: 10 after opening, 20 after the first scroll, and 25 once
        // the last page of five arrives.
        for (int i = 1; i <= 25; i++) {
            users.append(i > 1 ? ", " : "").append("{\"id\": \"").append(i).append("\", \"name\": \"User ").append(i).append("\"}");
        }
        TestServer.post("addLocalUser", "user_id", id, "device_token", "old-phone", "user_list", users + "]");
        main = TestServer.openMain();
        TestServer.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 10);
        list().scrollToPosition(9);
        TestServer.await(() -> list().getAdapter().getItemCount() == 20);
        // Pause and resume come between pages, so the next scroll must still fetch the third page.
        TestServer.mainLifecycle.pause().resume();
        list().scrollToPosition(19);
        // Waiting for more than 20 rather than exactly 25 lets settle absorb any further request
        // before the count is checked; a repeated page would push it past 25.
        TestServer.await(() -> list().getAdapter().getItemCount() > 20);
        TestServer.settle();
        assertEquals(25, list().getAdapter().getItemCount());
    }
}
