package com.bravaren.islamicvideolectures.events;

/**
 * An analytics event to log: the item, its name and the content type (which may be null).
 */
public class EventLogAnalytic {
    public final String itemId;
    public final String itemName;
    public final String contentType;

    public EventLogAnalytic(String itemId, String itemName, String contentType) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.contentType = contentType;
    }
}
