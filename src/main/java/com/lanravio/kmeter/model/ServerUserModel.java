/*
 * Gson fills this read-only holder; with no setters, its values come only from parsing. Weight and
 * weightUnit are ints, so a missing key leaves 0 and a non-numeric value fails the whole parse.
 */
package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A local (legacy) user that was uploaded to the server, as listed under "user_list".
 */
public class ServerUserModel implements Serializable {
    private String name;
    private String email;
    private String dob;
    private int weight;
    @SerializedName("weight_unit")
    private int weightUnit;
    /**
     * The field reads the l_u_id key; its name is kept as it stands.
     */
    @SerializedName("l_u_id")
    private String lUId;
    @SerializedName("device_token")
    private String deviceToken;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getDob() {
        return dob;
    }

    public int getWeight() {
        return weight;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public String getLUId() {
        return lUId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
