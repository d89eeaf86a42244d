/*
 * Event carrying the dashboard item that was clicked, either a category or a speaker; its public
 * field can be reassigned after construction.
 */
package com.bravaren.islamicvideolectures.events;

import com.bravaren.islamicvideolectures.models.RealmDashboardItem;

public class EventRealmDashboardClicked {
    public RealmDashboardItem realmDashboardItem;

    public EventRealmDashboardClicked(RealmDashboardItem realmDashboardItem) {
        this.realmDashboardItem = realmDashboardItem;
    }
}
