/*
 * Drives the subscription screen through the real activity: each test logs in a fresh account,
 * opens the profile's Upgrade entry and waits until category rows appear. Further steps tap rows
 * and Continue, read texts back from the recycler and check the results in three places: the
 * server's stored plan, toasts and the fragment left in the main container. The billing class
 * keeps static state, which a test may set before a purchase and which is reset after every test.
 */
package com.lanravio.kmeter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.PaidStore;
import com.google.gson.JsonObject;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.TestServer;
import com.lanravio.kmeter.activities.MainActivity;
import com.lanravio.kmeter.popup.AlertWithTwoButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Upgrade screen opened from the profile, against the web API stand-in and the billing
 * stand-in: categories, their terms and links, plans from the store, and a purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // a screen tall enough to lay out every row
public class SubscriptionFragmentTest {

    /**
     * Set by openUpgrade, which every test calls first, so the helpers below can read views from
     * it.
     */
    private MainActivity activity;
    /**
     * Server id of the logged-in account, which plan() uses to ask the server for the stored plan.
     */
    private String me;

    @After
    public void unpaid() {
        // Clears any payment a test queued, so a later test's purchase does not start out as paid.
        PaidStore.reset();
    }

    /** Logs in, opens Upgrade from the profile and waits for the categories. */
    private void openUpgrade(String email) throws Exception {
        // Logging in must come first: the profile the next line opens belongs to this account.
        me = TestServer.logIn(email);
        activity = TestServer.openProfile();
        activity.findViewById(R.id.profileTextUpgrade).performClick();
        // Categories load asynchronously, so the tests wait until at least one name row is laid
        // out before they read or tap any.
        TestServer.await(() -> rows(R.id.categoryTextName).size() > 0);
    }

    /** The texts of this view in each row the list shows. */
    private List<String> rows(int textId) {
        RecyclerView list = activity.findViewById(R.id.subscriptionRecycle);
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read, not adapter positions, which is why the class asks for
        // a tall screen; a missing list yields an empty result instead of failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Rows that lack this view are skipped, so the result can be shorter than the child
            // count.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private void tapRow(int itemId, int index) {
        ((RecyclerView) activity.findViewById(R.id.subscriptionRecycle)).getChildAt(index).findViewById(itemId).performClick();
        // Runs the main looper so the selection has taken effect before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the first category, continues to its plans from the billing stand-in. */
    private void showPlansOfTheFirstCategory() throws Exception {
        tapRow(R.id.categoryLinearItem, 0);
        // With a category chosen, Continue asks for its plans; the wait ends once the first plan
        // text is shown.
        activity.findViewById(R.id.buttonContinue).performClick();
        TestServer.await(() -> rows(R.id.planTextPlan).size() > 0);
    }

    /** The user's plan as the server keeps it. */
    private String plan() throws Exception {
        // Only the first entry of user_plan is read, as the user's current plan.
        JsonObject plan = TestServer.post("getSubscriptionPlan", "user_id", me).getAsJsonObject("data")
                .getAsJsonArray("user_plan").get(0).getAsJsonObject();
        // Joins title and subtitle with one space, so a plan titled Coach with subtitle basic
        // reads "Coach basic".
        return plan.get("title").getAsString() + " " + plan.get("sub_title").getAsString();
    }

    @Test
    public void categoriesShowTheirTermsAndLinks() throws Exception {
        openUpgrade("terms@subscription.example");
        // the free category is not offered
        assertEquals(List.of("Coach basic", "Coach pro", "Club "), rows(R.id.categoryTextName));
        // Selecting the second category fills in the header and the terms text for that category.
        tapRow(R.id.categoryLinearItem, 1);
        TextView header = activity.findViewById(R.id.subscriptionTextHeader);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.subscriptionTextTerms)).getText().toString().contains("renews"));
        // The header's clickable spans are taken in text order, and each one should open one page.
        ClickableSpan[] links = ((Spanned) header.getText()).getSpans(0, header.length(), ClickableSpan.class);
        List<String> opened = new ArrayList<>();
        // Each click must start exactly one ACTION_VIEW intent, taken here in the order it was
        // started.
        for (ClickableSpan link : links) {
            link.onClick(header);
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            opened.add(browser.getDataString());
        }
        // Both pages are expected under the test server's host, terms before privacy.
        assertEquals(List.of(TestServer.start().host() + "/pages/terms", TestServer.start().host() + "/pages/privacy"), opened);
    }

    @Test
    public void continueShowsTheCategorysPlansFromTheStore() throws Exception {
        openUpgrade("plans@subscription.example");
        showPlansOfTheFirstCategory();
        // The plan section becomes visible only once plans have arrived.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscriptionLinearPlan).getVisibility());
        // One row per store product of the first category, monthly before yearly.
        assertEquals(List.of("Up to 5 clients, billed monthly", "Up to 5 clients, billed yearly"), rows(R.id.planTextPlan));
    }

    @Test
    public void continueAsksForACategoryThenForAPlan() throws Exception {
        openUpgrade("choose@subscription.example");
        // Continue with nothing selected must not move on; it only shows the select-plan toast.
        activity.findViewById(R.id.buttonContinue).performClick();
        assertEquals(activity.getString(R.string.please_select_plan), ShadowToast.getTextOfLatestToast());
        showPlansOfTheFirstCategory();
        // With plans shown but none picked, Continue opens a two-button alert instead of a toast.
        activity.findViewById(R.id.buttonContinue).performClick();
        View alert = TestServer.dialog(activity, AlertWithTwoButton.class);
        assertEquals(activity.getString(R.string.select_subscription_plan), ((TextView) alert.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void anUnpaidPurchaseLeavesThePlanAsItWas() throws Exception {
        openUpgrade("unpaid@subscription.example");
        showPlansOfTheFirstCategory();
        // Selects the first plan, so Continue now starts a purchase.
        tapRow(R.id.planLinearItem, 0);
        // Drops the toasts shown so far, so the null check below sees only what the purchase
        // shows.
        ShadowToast.reset();
        activity.findViewById(R.id.buttonContinue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        // The account still has its free plan on the server, and the upgrade screen stays open.
        assertEquals("Free starter", plan());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SubscriptionFragment);
    }

    @Test
    public void aPaidPurchaseRaisesThePlanShowsTheMessageAndCloses() throws Exception {
        openUpgrade("paid@subscription.example");
        // Set before the plans load, so the purchase that follows completes as paid.
        PaidStore.pay("order-paid-1");
        showPlansOfTheFirstCategory();
        // Picks the second plan, the yearly one, to show that the choice of row does not change
        // the plan's name.
        tapRow(R.id.planLinearItem, 1);
        activity.findViewById(R.id.buttonContinue).performClick();
        // The toast comes after the server has stored the new plan, so waiting for it also waits
        // for the save.
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Your plan is now Coach basic", ShadowToast.getTextOfLatestToast());
        assertEquals("Coach basic", plan());
        // A successful purchase pops back to the profile.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment);
    }
}
