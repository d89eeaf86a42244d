/*
 * Field-name constants for Speaker, one for each persisted field, so query strings stay in step
 * with the model's field names.
 */
package com.bravaren.islamicvideolectures.models;

public final class SpeakerFields {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String LANGUAGE_ID = "languageId";
    public static final String IMAGE_URL = "imageUrl";
    public static final String LECTURE_COUNT = "lectureCount";
    public static final String DELETED = "deleted";
}
