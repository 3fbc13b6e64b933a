/*
 * Gson fills this read-only holder. The two strings below hold links, and termConditionAndroid is
 * a separate key read alongside them.
 */
package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A subscription category with its plans, as listed under "subscription_category".
 */
public class SubscriptionCategory {
    private String title;
    @SerializedName("sub_title")
    private String subTitle;
    /**
     * The limit is kept as text here; a reader that needs a number must parse it.
     */
    @SerializedName("user_limit")
    private String userLimit;
    /**
     * An int, so a missing is_free key reads as 0.
     */
    @SerializedName("is_free")
    private int isFree;
    /**
     * Gson leaves this list null when subscription_plan is absent, so a caller must check for null
     * before iterating it.
     */
    @SerializedName("subscription_plan")
    private List<SubscriptionPlan> subscriptionPlan;
    @SerializedName("terms_condition_url")
    private String termsConditionUrl;
    @SerializedName("privacy_policy_url")
    private String privacyPolicyUrl;
    @SerializedName("term_condition_android")
    private String termConditionAndroid;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getUserLimit() {
        return userLimit;
    }

    public int getIsFree() {
        return isFree;
    }

    public List<SubscriptionPlan> getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public String getTermsConditionUrl() {
        return termsConditionUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getTermConditionAndroid() {
        return termConditionAndroid;
    }
}
