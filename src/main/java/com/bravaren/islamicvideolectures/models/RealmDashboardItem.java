package com.bravaren.islamicvideolectures.models;

import io.realm.RealmModel;

/**
 * A wrapper for getting dashboard item
 */
public interface RealmDashboardItem extends RealmModel {

    int getId();

    String getName();

    DashboardItemType getType();

    /**
     * Tells a handler which concrete model an item is: Category or Speaker.
     */
    public enum DashboardItemType {
        Category, Speaker;
    }
}
