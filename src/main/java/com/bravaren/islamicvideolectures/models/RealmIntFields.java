package com.bravaren.islamicvideolectures.models;

/**
 * Convenience class that holds all field names.
 */
public final class RealmIntFields {
    /**
     * Must match the value field name in RealmInt.
     */
    public static final String VALUE = "value";
}
