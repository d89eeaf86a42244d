/*
 * Event carrying a title string in a public field that can be reassigned.
 */
package com.bravaren.islamicvideolectures.events;

public class EventUpdateTitle {
    public String title;
    public EventUpdateTitle(String title) {
        this.title=title;
    }
}
