/*
 * String constants naming each of Bayan's fourteen persisted fields, for code that refers to
 * fields by name. Each value must equal the field's name in Bayan exactly, so renaming a field
 * without changing its constant breaks those name lookups at runtime.
 */
package com.bravaren.islamicvideolectures.models;

/**
 * Convenience class that holds all field names.
 */
public final class BayanFields {
    public static final String DM_ID = "dmId";
    public static final String LANGUAGE_ID = "languageId";
    public static final String CATEGORY_ID = "categoryId";
    public static final String SPEAKER_ID = "speakerId";
    public static final String DURATION = "duration";
    public static final String VIEWS = "views";
    public static final String TITLE = "title";
    public static final String CREATED_DATE = "createdDate";
    public static final String IMAGE_URL = "imageUrl";
    public static final String LINK = "link";
    public static final String LOCATION = "location";
    public static final String DELETED = "deleted";
    public static final String ORDER = "order";
    public static final String UPDATE_TIME = "updateTime";
}
