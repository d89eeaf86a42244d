/*
 * Realm-stored named setting keyed by name, holding either an int or a string; each constructor
 * fills only one value field and leaves the other at its default.
 */
package com.bravaren.islamicvideolectures.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SettingRecord extends RealmObject {
    @PrimaryKey
    public String name;
    public int intValue;
    public String stringValue;

    public SettingRecord() {}

    public SettingRecord(String name, int value) {
        this.name = name;
        this.intValue = value;
    }

    public SettingRecord(String name, String value) {
        this.name = name;
        this.stringValue = value;
    }
}
