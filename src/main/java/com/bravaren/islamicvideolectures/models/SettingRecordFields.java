/*
 * String constants matching SettingRecord's field names, for use in Realm queries instead of
 * literals.
 */
package com.bravaren.islamicvideolectures.models;

public final class SettingRecordFields {
    public static final String NAME = "name";
    public static final String INT_VALUE = "intValue";
    public static final String STRING_VALUE = "stringValue";
}
