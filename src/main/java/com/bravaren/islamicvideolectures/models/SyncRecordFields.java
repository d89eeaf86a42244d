/*
 * Field-name constants for SyncRecord, for use in Realm queries.
 */
package com.bravaren.islamicvideolectures.models;

public final class SyncRecordFields {
    public static final String SYNC_TYPE = "syncType";
    public static final String SYNC_DATE_TIME = "syncDateTime";
}
