package com.lanravio.kmeter.model;

import java.io.Serializable;

/**
 * The account a social sign-in returned. Only one of the Facebook and Google ids is set.
 */
public class SocialModel implements Serializable {
    private String email;
    private String name;
    private String fb_id;
    private String gmail_id;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFb_id() {
        return fb_id;
    }

    public void setFb_id(String fb_id) {
        this.fb_id = fb_id;
    }

    public String getGmail_id() {
        return gmail_id;
    }

    public void setGmail_id(String gmail_id) {
        this.gmail_id = gmail_id;
    }
}
