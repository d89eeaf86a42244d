package com.bravaren.islamicvideolectures.models;

/**
 * Convenience class that holds all field names.
 */
public final class RealmStringFields {
    /**
     * Must match the value field name in RealmString.
     */
    public static final String VALUE = "value";
}
