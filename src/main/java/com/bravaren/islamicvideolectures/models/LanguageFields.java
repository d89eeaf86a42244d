package com.bravaren.islamicvideolectures.models;

/**
 * Convenience class that holds all field names.
 */
public final class LanguageFields {
    /**
     * Each string must match a Language field name exactly.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String IS_DEFAULT_FOR_BAYANS = "isDefaultForBayans";
    public static final String IS_ON="isOn";
}
