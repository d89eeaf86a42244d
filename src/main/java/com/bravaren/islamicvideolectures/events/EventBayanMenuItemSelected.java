/*
 * Immutable event naming a bayan by id, the chosen menu item id, and the playlist id involved.
 */
package com.bravaren.islamicvideolectures.events;

public class EventBayanMenuItemSelected {
    public final String bayanId;
    public final int menuItemId;
    public final int playListId;

    public EventBayanMenuItemSelected(String bayanId, int menuItemId, int playListId) {
        this.bayanId = bayanId;
        this.menuItemId = menuItemId;
        this.playListId = playListId;
    }
}
