/*
 * Checks the screen for a local user that opens from the user list of MainActivity. The test posts
 * a local user and a training set for that user to the server, then opens the main screen and
 * waits for both to arrive. It taps the invite button on the first row and checks the name, age,
 * weight and set list. Last, it sends an invitation and reads the mail from the server's outbox.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.stubserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

/**
 * A local user's screen: details, age and training sets, and the invitation mail.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteUserFragmentTest {

    private MainActivity main;

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void localUsersDetailsAndSetsShowAndTheInvitationIsMailed() throws Exception {
        String id = TestServer.logIn("inviter@example.com");
        // The local user and the set arrive from another device's token, so this device has to
        // load them from the server.
        TestServer.post("addLocalUser", "user_id", id, "device_token", "old-phone", "user_list",
                "[{\"id\": \"4\", \"name\": \"Bo\", \"dob\": \"31/12/1990\", \"weight\": \"72\", \"weightUnit\": \"0\"}]");
        TestServer.post("addLocalTrainingSet", "user_id", id, "device_token", "old-phone", "set_list",
                "[{\"id\": \"9\", \"userId\": \"4\", \"exercise\": \"Squat\", \"date\": \"2015-03-01\"}]");
        main = TestServer.openMain();
        RecyclerView users = main.findViewById(R.id.userRecyclerview);
        // the signed-in user (the inviter) and the local users have arrived
        TestServer.await(() -> text(R.id.user_text).equals("Ann") && users.getAdapter() != null);
        // Row 0 is the local user Bo, and its invite button replaces the screen with
        // InviteUserFragment.
        TestServer.tapRow(users, 0, R.id.dataButtonInvite);
        assertTrue(TestServer.shown(main) instanceof InviteUserFragment);
        RecyclerView sets = main.findViewById(R.id.recycleInvites);
        // The sets load without blocking, so the test waits for the single posted set.
        TestServer.await(() -> sets.getAdapter() != null && sets.getAdapter().getItemCount() == 1);

        assertEquals("Bo", text(R.id.inviteTextName));
        assertEquals("Bo's Training Sets", text(R.id.inviteTextSet));
        // born on the last day of a year: the month decides whether this year's birthday has been
        int age = Period.between(LocalDate.of(1990, 12, 31), LocalDate.now()).getYears();
        assertEquals(age + " years", text(R.id.inviteTextAge));
        assertEquals("72 kg", text(R.id.inviteTextWeight));

        ((EditText) main.findViewById(R.id.inviteEditEmail)).setText("bo@example.com");
        main.findViewById(R.id.inviteButtonRequest).performClick();
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.request_send_successfully), ShadowToast.getTextOfLatestToast());
        // Takes the last mail the server has sent, which is the invitation just requested.
        ApiServer.Mail mail = TestServer.start().outbox().get(TestServer.start().outbox().size() - 1);
        assertEquals("bo@example.com", mail.to());
        // The body names the inviter by first name and address.
        assertTrue(mail.body().contains("Ann (inviter@example.com)"));
    }
}
