/*
 * Drives the profile tab against the server through Robolectric. Each test logs in an account,
 * builds the coach and client links on the server with account and link, opens the profile and
 * then clicks its tabs, rows and popups. Lists load without blocking, so every check on a list or
 * a toast waits through TestServer.await before it asserts. names and tapRow read only the rows
 * the RecyclerView has laid out. numbers and storeAthlete work on the table of selected users that
 * the profile rewrites when a client is removed. assertWipedAndRestarted checks the end of logout
 * and of deleting the account.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.activities.SplashActivity;
import com.lanravio.kmeter.database.MyDatabaseHelper;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.popup.AlertChangePassFragment;
import com.lanravio.kmeter.popup.AlertClientFragment;
import com.lanravio.kmeter.popup.AlertCustomFragment;
import com.lanravio.kmeter.popup.AlertWithTwoButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The profile tab's jobs against the web API stand-in: the profile, clients and coaches with the
 * plan, requests, invitations, removal, password, logout, account deletion and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private MainActivity activity;

    /** An account made on another device, with its first name. */
    private static String account(String email, String name) throws Exception {
        String id = TestServer.register(email, "secret1", true);
        TestServer.post("updateProfile", "user_id", id, "first_name", name);
        return id;
    }

    /** The coach's invitation, accepted on the client's device. */
    private static void link(String coach, String client, String clientEmail) throws Exception {
        TestServer.post("addClient", "user_id", coach, "user_email", clientEmail);
        TestServer.post("clientAction", "user_id", client, "coach_id", coach, "action", "1");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names the list shows, in order. */
    private List<String> names(int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.clientTextName)).getText().toString());
        }
        return names;
    }

    /** Taps a view of the row that shows the name. */
    private void tapRow(int listId, String name, int viewId) {
        RecyclerView list = activity.findViewById(listId);
        list.getChildAt(names(listId).indexOf(name)).findViewById(viewId).performClick();
    }

    private void awaitToast(String text) throws Exception {
        // Returns once the latest toast matches. The assertion after it reports the mismatch if
        // the wait gave up.
        TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void awaitNames(int listId, List<String> expected) throws Exception {
        TestServer.await(() -> names(listId).equals(expected));
        assertEquals(expected, names(listId));
    }

    /** Stored athlete numbers by first name, as the athlete selection reads them. */
    private static Map<String, Integer> numbers() {
        Map<String, Integer> numbers = new TreeMap<>();
        for (UserModel user : new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getSelectedUsersList()) {
            numbers.put(user.getFirstName(), user.getSelectedValue());
        }
        return numbers;
    }

    private static void storeAthlete(String id, String name, int number) {
        UserModel user = new UserModel();
        user.setUserId(id);
        user.setFirstName(name);
        user.setSelectedValue(number);
        new MyDatabaseHelper(RuntimeEnvironment.getApplication()).addSelectedUser(user);
    }

    @Test
    public void profileShowsTheUsersFieldsAndAge() throws Exception {
        String me = TestServer.logIn("fields@profile.example");
        // the birthday is tomorrow, so the age is one year less than the years between
        TestServer.post("updateProfile", "user_id", me, "first_name", "Paula", "dob", LocalDate.now().minusYears(30).plusDays(1).toString(),
                "gender", "1", "weight", "62", "weight_unit", "0", "height", "170", "height_unit", "0",
                "team", "North Lions", "club", "Harbour", "sport", "Rowing", "country", "Norway");
        activity = TestServer.openProfile();
        assertEquals("Paula", text(R.id.profileTextName));
        assertEquals("fields@profile.example", text(R.id.profileTextEmail));
        assertEquals("Gender: Female", text(R.id.profileTextGender));
        assertEquals("Weight: 62 kg", text(R.id.profileTextWeight));
        assertEquals("Height: 170 cm", text(R.id.profileTextHeight));
        assertEquals("Team: North Lions", text(R.id.profileTextTeam));
        assertEquals("Club: Harbour", text(R.id.profileTextClub));
        assertEquals("Sport: Rowing", text(R.id.profileTextSport));
        assertEquals("Country: Norway", text(R.id.profileTextCountry));
        assertEquals("Age: 29 years", text(R.id.profileTextAge));
    }

    @Test
    public void listsShowTheClientsAndCoachesWithThePlan() throws Exception {
        String me = TestServer.logIn("lists@profile.example");
        // Quinn becomes this account's client and Carl becomes its coach, so each tab lists one
        // name.
        link(me, account("quinn@lists.example", "Quinn"), "quinn@lists.example");
        link(account("carl@lists.example", "Carl"), me, "lists@profile.example");
        activity = TestServer.openProfile();
        awaitNames(R.id.profileRecycleClient, List.of("Quinn"));
        assertEquals("Free starter", text(R.id.profileTextPlanName));
        // The free plan allows one user and Quinn fills it, so the message shows the limit.
        assertEquals("1 users", text(R.id.profileTextPlanUser));
        assertEquals(activity.getString(R.string.max_coach_limit), text(R.id.profileTextSubscriptionMsg));
        click(R.id.profileTextCoaches);
        awaitNames(R.id.profileRecycleClient, List.of("Carl"));
    }

    @Test
    public void answeringClientsAsCoachReloadsTheClients() throws Exception {
        String me = TestServer.logIn("coach@answer.example");
        // Quinn and Rita each ask this account to be their coach, which makes them pending
        // clients. Paul is a coach and is not listed among the clients.
        TestServer.post("addCoach", "user_id", account("quinn@answer.example", "Quinn"), "coach_email", "coach@answer.example");
        TestServer.post("addCoach", "user_id", account("rita@answer.example", "Rita"), "coach_email", "coach@answer.example");
        link(account("paul@coach.example", "Paul"), me, "coach@answer.example");
        activity = TestServer.openProfile();
        click(R.id.profileTextPending);
        awaitNames(R.id.profileRecycleClient, List.of("Quinn", "Rita"));
        // Accepting reloads the list as the existing clients, where Quinn now appears.
        tapRow(R.id.profileRecycleClient, "Quinn", R.id.tvAcceptRequest);
        awaitToast("Request accepted");
        awaitNames(R.id.profileRecycleClient, List.of("Quinn"));
        // back on the Existing tab, Edit opens the remove view at once
        click(R.id.profileTextEditRemove);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editLinearExisting).getVisibility());
        // Tapping the remove view hides it again before the pending tab is opened.
        click(R.id.editLinearExisting);
        click(R.id.profileTextPending);
        awaitNames(R.id.profileRecycleClient, List.of("Rita"));
        // Rejecting also reloads the existing clients, which still hold only Quinn.
        tapRow(R.id.profileRecycleClient, "Rita", R.id.tvRejectRequest);
        awaitToast("Request rejected");
        awaitNames(R.id.profileRecycleClient, List.of("Quinn"));
    }

    @Test
    public void answeringCoachesAsClientReloadsTheCoaches() throws Exception {
        String me = TestServer.logIn("client@answer.example");
        link(account("paul@client.example", "Paul"), me, "client@answer.example");
        // Carl and Dora each invite this account as a client, which makes them pending coaches.
        // Kim is a client and is not listed among the coaches.
        TestServer.post("addClient", "user_id", account("carl@answer.example", "Carl"), "user_email", "client@answer.example");
        TestServer.post("addClient", "user_id", account("dora@answer.example", "Dora"), "user_email", "client@answer.example");
        link(me, account("kim@answer.example", "Kim"), "kim@answer.example");
        activity = TestServer.openProfile();
        click(R.id.profileTextCoaches);
        awaitNames(R.id.profileRecycleClient, List.of("Paul"));
        click(R.id.profileTextPending);
        awaitNames(R.id.profileRecycleClient, List.of("Carl", "Dora"));
        tapRow(R.id.profileRecycleClient, "Carl", R.id.tvAcceptRequest);
        awaitToast("Request accepted");
        // The accepted coach joins Paul, in that order.
        awaitNames(R.id.profileRecycleClient, List.of("Paul", "Carl"));
        click(R.id.profileTextEditRemove);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editLinearExisting).getVisibility());
        click(R.id.editLinearExisting);
        click(R.id.profileTextPending);
        awaitNames(R.id.profileRecycleClient, List.of("Dora"));
        tapRow(R.id.profileRecycleClient, "Dora", R.id.tvRejectRequest);
        awaitToast("Request rejected");
        awaitNames(R.id.profileRecycleClient, List.of("Paul", "Carl"));
    }

    @Test
    public void backOnTheProfileThePendingListIsTheClientsAgain() throws Exception {
        TestServer.logIn("back@profile.example");
        // Quinn is pending as a client and Carl as a coach, so the pending tab shows who it lists
        // by the name it loads.
        TestServer.post("addCoach", "user_id", account("quinn@back.example", "Quinn"), "coach_email", "back@profile.example");
        TestServer.post("addClient", "user_id", account("carl@back.example", "Carl"), "user_email", "back@profile.example");
        activity = TestServer.openProfile();
        click(R.id.profileTextCoaches);
        click(R.id.profileTextCustomExercise);
        // After coming back from the custom exercise screen, the profile is on the clients side
        // again, even though the coaches tab was chosen before.
        activity.onBackPressed();
        click(R.id.profileTextPending);
        awaitNames(R.id.profileRecycleClient, List.of("Quinn"));
    }

    @Test
    public void invitingAClientAndACoachSendsTheRequests() throws Exception {
        String me = TestServer.logIn("invite@profile.example");
        account("quinn@invite.example", "Quinn");
        account("carl@invite.example", "Carl");
        activity = TestServer.openProfile();
        // No client yet, so one user is still free on the plan.
        assertEquals("You can add 1 more users", text(R.id.profileTextSubscriptionMsg));
        click(R.id.profileTextAddNew);
        View popup = TestServer.dialog(activity, AlertClientFragment.class);
        ((EditText) popup.findViewById(R.id.editEmail)).setText("quinn@invite.example");
        // On the clients tab the invitation goes out as a request for a client; on the coaches tab
        // it goes out as a request for a coach.
        popup.findViewById(R.id.buttonSubmit).performClick();
        awaitToast("Request sent to Quinn");
        click(R.id.profileTextCoaches);
        click(R.id.profileTextAddNew);
        popup = TestServer.dialog(activity, AlertClientFragment.class);
        ((EditText) popup.findViewById(R.id.editEmail)).setText("carl@invite.example");
        popup.findViewById(R.id.buttonSubmit).performClick();
        awaitToast("Request sent to Carl");
        // The server holds exactly one pending request of each kind.
        assertEquals(1, TestServer.post("getPendingClient", "user_id", me).getAsJsonArray("userdetail").size());
        assertEquals(1, TestServer.post("getPendingCoach", "user_id", me).getAsJsonArray("userdetail").size());
    }

    @Test
    public void invitingKeepsABadAddressSendsNothingOnCancelAndStopsAtThePlansLimit() throws Exception {
        String me = TestServer.logIn("limit@profile.example");
        account("quinn@limit.example", "Quinn");
        activity = TestServer.openProfile();
        click(R.id.profileTextAddNew);
        View popup = TestServer.dialog(activity, AlertClientFragment.class);
        EditText email = popup.findViewById(R.id.editEmail);
        email.setText("quinn@limit");
        // An address with no dot in the domain is refused, and the popup stays open with the error
        // set.
        popup.findViewById(R.id.buttonSubmit).performClick();
        assertNotNull(TestServer.dialog(activity, AlertClientFragment.class));
        assertEquals(activity.getString(R.string.enter_email_valid), String.valueOf(email.getError()));
        email.setText("quinn@limit.example");
        // Cancel comes after a valid address, and it must raise no toast and send nothing.
        ShadowToast.reset();
        popup.findViewById(R.id.buttonCancel).performClick();
        assertNull(TestServer.dialog(activity, AlertClientFragment.class));
        assertNull(ShadowToast.getLatestToast());
        // Status 0 means the server has no pending client.
        assertEquals(0, TestServer.post("getPendingClient", "user_id", me).get("status").getAsInt());

        // Kim fills the plan on the server, and the existing tab loads the list again along with
        // the message.
        link(me, account("kim@limit.example", "Kim"), "kim@limit.example");
        click(R.id.profileTextExisting);
        awaitNames(R.id.profileRecycleClient, List.of("Kim"));
        TestServer.await(() -> text(R.id.profileTextSubscriptionMsg).equals(activity.getString(R.string.max_coach_limit)));
        // With the plan full, Add new shows the upgrade alert instead of the invite popup.
        click(R.id.profileTextAddNew);
        assertNull(TestServer.dialog(activity, AlertClientFragment.class));
        View upgrade = TestServer.dialog(activity, AlertWithTwoButton.class);
        assertEquals(activity.getString(R.string.upgrade_plans), ((TextView) upgrade.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void removingAClientRenumbersTheStoredAthletesAboveIt() throws Exception {
        String me = TestServer.logIn("remove@profile.example");
        // Plan 4 lets all four clients be linked.
        TestServer.post("userSubscription", "user_id", me, "plan_id", "4", "orderId", "remove-order", "purchase_date", "2026-01-01");
        String[] names = {"Kim", "Lena", "Mia", "Nora"};
        for (int i = 0; i < names.length; i++) {
            String email = names[i].toLowerCase() + "@remove.example";
            String id = account(email, names[i]);
            link(me, id, email);
            // Nora is a client, not a selected athlete
            if (i < 3) {
                // Kim, Lena and Mia are stored as numbers 1 to 3.
                storeAthlete(id, names[i], i + 1);
            }
        }
        activity = TestServer.openProfile();
        awaitNames(R.id.profileRecycleClient, List.of(names));
        click(R.id.profileTextEditRemove);
        tapRow(R.id.existingRecycleClient, "Lena", R.id.clientImageRemove);
        // No keeps the client
        TestServer.dialog(activity, AlertCustomFragment.class).findViewById(R.id.buttonCancel).performClick();
        // The server still holds all four clients after Cancel.
        assertEquals(4, TestServer.post("getExistingClient", "user_id", me).getAsJsonArray("userdetail").size());

        // Nora has no stored number, so removing her leaves 1, 2 and 3 as they are. Removing Lena
        // (2) moves Mia from 3 down to 2, and removing Mia then leaves only Kim.
        remove("Nora");
        assertEquals(Map.of("Kim", 1, "Lena", 2, "Mia", 3), numbers());
        remove("Lena");
        assertEquals(Map.of("Kim", 1, "Mia", 2), numbers());
        remove("Mia");
        assertEquals(Map.of("Kim", 1), numbers());
        awaitNames(R.id.profileRecycleClient, List.of("Kim"));
    }

    /** Removes the client from the edit view after confirming, and waits for the reloaded list. */
    private void remove(String name) throws Exception {
        click(R.id.profileTextEditRemove);
        tapRow(R.id.existingRecycleClient, name, R.id.clientImageRemove);
        // Clears earlier toasts so that the wait sees this removal's toast.
        ShadowToast.reset();
        TestServer.dialog(activity, AlertCustomFragment.class).findViewById(R.id.buttonSubmit).performClick();
        awaitToast("Client removed");
        // The confirmation toast can come before the list reloads, so the test also waits for the
        // name to leave.
        TestServer.await(() -> !names(R.id.profileRecycleClient).contains(name));
    }

    @Test
    public void removingACoachAfterConfirmingReloadsTheCoaches() throws Exception {
        String me = TestServer.logIn("coachless@profile.example");
        // Carl is this account's only coach, and once he is removed the coaches list is empty.
        link(account("carl@remove.example", "Carl"), me, "coachless@profile.example");
        activity = TestServer.openProfile();
        click(R.id.profileTextCoaches);
        awaitNames(R.id.profileRecycleClient, List.of("Carl"));
        click(R.id.profileTextEditRemove);
        tapRow(R.id.existingRecycleClient, "Carl", R.id.clientImageRemove);
        TestServer.dialog(activity, AlertCustomFragment.class).findViewById(R.id.buttonSubmit).performClick();
        awaitToast("Coach removed");
        awaitNames(R.id.profileRecycleClient, List.of());
    }

    @Test
    public void changingThePasswordNeedsTheOldOne() throws Exception {
        TestServer.logIn("password@profile.example");
        activity = TestServer.openProfile();
        changePassword("wrong12", "secret2");
        // The wrong old password keeps the password; only the right one changes it, as the new
        // password then logs in with status 1.
        awaitToast("The old password is wrong");
        changePassword("secret1", "secret2");
        awaitToast("Password changed");
        assertEquals(1, TestServer.post("userLogin", "email", "password@profile.example", "password", "secret2").get("status").getAsInt());
    }

    private void changePassword(String old, String password) {
        click(R.id.profileTextChangePassword);
        View popup = TestServer.dialog(activity, AlertChangePassFragment.class);
        ((EditText) popup.findViewById(R.id.editOldPassword)).setText(old);
        ((EditText) popup.findViewById(R.id.editNewPassword)).setText(password);
        ((EditText) popup.findViewById(R.id.editConfirmPassword)).setText(password);
        popup.findViewById(R.id.buttonSubmit).performClick();
    }

    /** Waits for the restart and checks that nothing of the account stayed on the device. */
    private void assertWipedAndRestarted() throws Exception {
        // Waits until the activity finishes, which shows that it has handed over to the next
        // screen.
        TestServer.await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips started intents that have no component until the explicit one for SplashActivity.
        // It throws if there is no such intent.
        while (next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The task is cleared, the preferences are empty and no selected users are left.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(0, activity.getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).getAll().size());
        assertEquals(0, numbers().size());
    }

    @Test
    public void loggingOutWipesTheDeviceAndRestartsAtTheSplash() throws Exception {
        storeAthlete(TestServer.logIn("logout@profile.example"), "Paula", 1);
        activity = TestServer.openProfile();
        click(R.id.profileTextLogout);
        TestServer.dialog(activity, AlertCustomFragment.class).findViewById(R.id.buttonSubmit).performClick();
        assertWipedAndRestarted();
    }

    @Test
    public void deletingTheAccountNeedsItsPassword() throws Exception {
        storeAthlete(TestServer.logIn("delete@profile.example"), "Paula", 1);
        activity = TestServer.openProfile();
        deleteAccount("wrong12");
        awaitToast("Wrong password");
        deleteAccount("secret1");
        assertWipedAndRestarted();
        // The server refuses to log in a deleted account and returns this message.
        assertEquals("This account has been deleted", TestServer.post("userLogin", "email", "delete@profile.example",
                "password", "secret1").get("msg").getAsString());
    }

    private void deleteAccount(String password) {
        click(R.id.profileTextDeleteAccount);
        View popup = TestServer.dialog(activity, AlertCustomFragment.class);
        ((EditText) popup.findViewById(R.id.editValue)).setText(password);
        popup.findViewById(R.id.buttonSubmit).performClick();
    }

    @Test
    public void deletingAGoogleAccountAsksNoPassword() throws Exception {
        // A Google account has no password. Writing its id and the verified and complete flags to
        // the preferences logs it in.
        String id = TestServer.post("userRegister", "email", "google@profile.example", "gmail_id", "g-42", "first_name", "Gina")
                .get("user_id").getAsString();
        RuntimeEnvironment.getApplication().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE).edit()
                .putLong("lanravio_id", Long.parseLong(id)).putBoolean("user_verify", true).putBoolean("user_is_complete", true).commit();
        activity = TestServer.openProfile();
        click(R.id.profileTextDeleteAccount);
        View popup = TestServer.dialog(activity, AlertCustomFragment.class);
        // The password field is hidden for this account, so Submit deletes it straight away.
        assertEquals(View.GONE, popup.findViewById(R.id.editValue).getVisibility());
        popup.findViewById(R.id.buttonSubmit).performClick();
        assertWipedAndRestarted();
        // Status 0 shows that the Google id no longer logs in.
        assertEquals(0, TestServer.post("socialLogin", "gmail_id", "g-42", "email", "google@profile.example").get("status").getAsInt());
    }

    @Test
    public void theProfileOpensItsFourScreens() throws Exception {
        String me = TestServer.logIn("screens@profile.example");
        activity = TestServer.openProfile();
        // The local user is posted after the profile opens, and tapping the image reloads it and
        // shows Sync local data.
        TestServer.post("addLocalUser", "user_id", me, "device_token", "old-phone", "user_list", "[{\"id\":\"1\",\"name\":\"Olga\"}]");
        click(R.id.imageProfile);
        TestServer.await(() -> activity.findViewById(R.id.profileTextSyncLocalData).getVisibility() == View.VISIBLE);
        Map<Integer, Class<?>> screens = Map.of(R.id.profileTextEdit, EditProfileFragment.class,
                R.id.profileTextCustomExercise, CustomExerciseFragment.class, R.id.profileTextUpgrade, SubscriptionFragment.class,
                R.id.profileTextSyncLocalData, DataFragment.class);
        // Map.of has no fixed order, so each screen is popped, and the profile reloads before the
        // next click.
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            click(screen.getKey());
            assertEquals(screen.getValue(), activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());
            activity.getSupportFragmentManager().popBackStackImmediate();
            // The email shows again once the profile has reloaded after the pop.
            TestServer.await(() -> text(R.id.profileTextEmail).length() > 0);
        }
    }
}
