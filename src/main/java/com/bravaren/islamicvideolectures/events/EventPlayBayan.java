/*
 * Immutable event carrying the id of the bayan to play, which getBayanId returns.
 */
package com.bravaren.islamicvideolectures.events;

public class EventPlayBayan {
    private final String bayanId;

    public EventPlayBayan(String bayanId) {
        this.bayanId = bayanId;
    }

    public String getBayanId() {
        return bayanId;
    }
}
