/*
 * Users from the server and from the local selected users table share this shape. Only the app
 * writes selectedValue, selected and isComplete. Gson builds instances through the implicit no-arg
 * constructor, so the empty-string and zero starting values remain when a key is missing; an
 * explicit JSON null still replaces userId or coachId with null. All fields are strings, boxed or
 * primitive, so the object can be passed as a Serializable.
 */
package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A user as the server sends it under "userdetail" and as the selected users table stores it.
 * The selection number and flag belong to the app; the user and coach ids start empty, not null,
 * because callers compare them directly.
 */
public class UserModel implements Serializable, Comparator<UserModel> {
    /**
     * The row id (id) and the user id (user_id) are separate fields; only userId starts as an
     * empty string.
     */
    private String id;
    @SerializedName("user_id")
    private String userId = "";
    private String status;
    @SerializedName("entry_time")
    private String entryTime;
    /**
     * Starts empty like userId, so comparing it with a string does not throw on a user parsed
     * without coach_id.
     */
    @SerializedName("coach_id")
    private String coachId = "";
    @SerializedName("coach_verify")
    private String coachVerify;
    @SerializedName("user_verify")
    private String userVerify;
    @SerializedName("request_date")
    private String requestDate;
    private String role;
    private String email;
    private String username;
    @SerializedName("first_name")
    private String firstName;
    private String dob;
    private String gender;
    private String weight;
    @SerializedName("weight_unit")
    private String weightUnit;
    private String height;
    @SerializedName("profile_pic")
    private String profilePic;
    private String team;
    private String club;
    private String sport;
    private String country;
    /**
     * Boxed, with a start value of 0; a user never given a number sorts below every numbered one.
     */
    private Integer selectedValue = 0;
    /**
     * A plain flag, false by default, set apart from the selection number.
     */
    private boolean selected;
    /**
     * An int flag rather than a boolean, 0 by default; its getter keeps the int type.
     */
    private int isComplete;

    /**
     * Orders users by their selection number, so that Collections.max finds the last one picked.
     */
    @Override
    public int compare(UserModel first, UserModel second) {
        // Only the two arguments are used, so any instance can serve as the comparator. With
        // selection numbers 1, 3 and 2, Collections.max returns the user with 3. A null selection
        // number, possible only through a JSON null, would throw here.
        return first.getSelectedValue().compareTo(second.getSelectedValue());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }

    public String getCoachId() {
        return coachId;
    }

    public void setCoachId(String coachId) {
        this.coachId = coachId;
    }

    public String getCoachVerify() {
        return coachVerify;
    }

    public void setCoachVerify(String coachVerify) {
        this.coachVerify = coachVerify;
    }

    public String getUserVerify() {
        return userVerify;
    }

    public void setUserVerify(String userVerify) {
        this.userVerify = userVerify;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getClub() {
        return club;
    }

    public void setClub(String club) {
        this.club = club;
    }

    public String getSport() {
        return sport;
    }

    public void setSport(String sport) {
        this.sport = sport;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returns the boxed Integer that compare relies on for compareTo.
     */
    public Integer getSelectedValue() {
        return selectedValue;
    }

    /**
     * Takes an int and boxes it, so the setter can never store null.
     */
    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Despite its name it returns the int flag, not a boolean.
     */
    public int isComplete() {
        return isComplete;
    }

    public void setComplete(int isComplete) {
        this.isComplete = isComplete;
    }
}
