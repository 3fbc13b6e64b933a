package com.lanravio.kmeter.model;

/**
 * A training set of a local user, as listed under "set_list".
 */
public class TrainingLocalDataModel {
    private String exercise;
    private String date;
    private String comment;

    public String getExercise() {
        return exercise;
    }

    public String getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }
}
