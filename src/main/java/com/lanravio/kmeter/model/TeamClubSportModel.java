package com.lanravio.kmeter.model;

/**
 * An entry of the team, sport or country list. Teams and sports carry a title, countries a name.
 */
public class TeamClubSportModel {
    private String title;
    private String name;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }
}
