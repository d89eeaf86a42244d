/*
 * Marker event with no data; its type alone is the signal.
 */
package com.bravaren.islamicvideolectures.events;

public class EventAskFavoriteSpeaker {
}
