/*
 * Event carrying a search query string in a public, mutable field.
 */
package com.bravaren.islamicvideolectures.events;

public class EventSearchVideos {
    public String query;
    public EventSearchVideos(String query) {
        this.query=query;
    }
}
