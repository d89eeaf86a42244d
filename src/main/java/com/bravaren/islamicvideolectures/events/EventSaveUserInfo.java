/*
 * Event carrying a token string in a public field that can be reassigned.
 */
package com.bravaren.islamicvideolectures.events;

public class EventSaveUserInfo {

    public String token;

    public EventSaveUserInfo(String token) {
        this.token = token;
    }
}
