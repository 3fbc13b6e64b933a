package com.lanravio.kmeter.model;

/**
 * A custom exercise of the user, as the server lists it under "data".
 */
public class ExcerciseModel {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
