/*
 * Gson fills this holder from JSON, and the setters let it be rebuilt field by field. Every value,
 * ids included, is text. Only userId and entryTime read snake_case keys (user_id, entry_time); the
 * other fields read keys named exactly as the fields.
 */
package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An exercise from the server's exercise list, also kept in the local exercise table.
 */
public class ExerciseModel implements Serializable {
    private String id;
    private String title;
    private String logo;
    private String type;
    /**
     * Without this annotation Gson would look for a userId key and leave the field null.
     */
    @SerializedName("user_id")
    private String userId;
    private String description;
    private String status;
    @SerializedName("entry_time")
    private String entryTime;

    /**
     * The id is compared and stored as text; nothing here parses it to a number.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
}
