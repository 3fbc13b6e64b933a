/*
 * Carries one repetition as Gson fills it from JSON; every value stays a String, so callers must
 * parse it to a number themselves.
 */
package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

/**
 * One repetition of a stored training set. Values are numbers sent as text.
 */
public class TrainingRepModel {
    private String duration;
    private String powerAvg;
    private String powerCon;
    private String powerEcc;
    private String peakSpeed;
    /**
     * Gson matches the unannotated fields by their Java names and these two by their snake_case
     * keys; a key missing from the JSON leaves its field null.
     */
    @SerializedName("rep_range")
    private String repRange;
    @SerializedName("rep_force")
    private String repForce;

    public String getDuration() {
        return duration;
    }

    public String getPowerAvg() {
        return powerAvg;
    }

    public String getPowerCon() {
        return powerCon;
    }

    public String getPowerEcc() {
        return powerEcc;
    }

    public String getPeakSpeed() {
        return peakSpeed;
    }

    public String getRepRange() {
        return repRange;
    }

    public String getRepForce() {
        return repForce;
    }
}
