/*
 * Event with optional text; the no-argument constructor leaves the text null, so getText then
 * returns null.
 */
package com.bravaren.islamicvideolectures.events;

public class EventSnackbar {

    private String text;

    public EventSnackbar()
    {

    }
    public EventSnackbar(String text)
    {
        this.text = text;
    }
    public String getText() {
        return text;
    }
}
