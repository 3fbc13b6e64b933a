package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

/**
 * The plan the user holds, as listed under "user_plan"; the user limit is a number sent as text.
 */
public class UserPlanModel {
    private String title;
    @SerializedName("sub_title")
    private String subTitle;
    @SerializedName("user_limit")
    private String userLimit;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getUserLimit() {
        return userLimit;
    }
}
