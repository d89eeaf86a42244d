/*
 * String constants naming Category's persisted fields, for code that refers to fields by name.
 * Each constant must match its field exactly, so renaming a field also requires changing its
 * constant.
 */
package com.bravaren.islamicvideolectures.models;

/**
 * Convenience class that holds all field names.
 */
public final class CategoryFields {
    public static final String ID = "id";
    public static final String NAME_ENGLISH = "nameEnglish";
    public static final String NAME_URDU = "nameUrdu";
    public static final String NAME_ARABIC = "nameArabic";
    public static final String IMAGE_URL = "imageUrl";
    public static final String DELETED = "deleted";
    public static final String ORDER = "order";
    public static final String LECTURE_COUNT = "lectureCount";
}
