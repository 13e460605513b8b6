/*
 * Immutable record of an action a user is running: its code, the user name and the start time, all
 * set once in the constructor and only read afterwards.
 */
package cz.talretro.vo;

import java.util.Calendar;

/**
 * Akce, kterou prave vykonava uzivatel: kod akce, uzivatel a cas spusteni.
 */
public class UserAction {

    private final String action;
    private final String username;
    private final Calendar time;

    /**
     * The Calendar is kept as passed in, so later changes to it by the caller also change this
     * object's time.
     */
    public UserAction(String action, String username, Calendar time) {
        this.action = action;
        this.username = username;
        this.time = time;
    }

    public String getAction() {
        return action;
    }

    public String getUsername() {
        return username;
    }

    public Calendar getTime() {
        return time;
    }
}
