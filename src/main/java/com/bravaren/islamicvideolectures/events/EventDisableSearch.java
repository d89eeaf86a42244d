/*
 * Marker event with no data; receiving this type is the whole signal.
 */
package com.bravaren.islamicvideolectures.events;

public class EventDisableSearch {
    public EventDisableSearch() {
    }
}
