package com.cydevia.platform.internal;

/**
 * Stand-in for the platform's users file: keeps its text.
 */
public class UsersFile {

    private String text = "";

    public void load(String text) {
        this.text = text != null ? text : "";
    }

    @Override
    public String toString() {
        return text;
    }
}
