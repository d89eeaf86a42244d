package com.bravaren.islamicvideolectures.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class SyncRecord extends RealmObject {
    @PrimaryKey
    public String syncType;
    public Date syncDateTime;

    public SyncRecord() {}

    /**
     * Whole seconds since the epoch, truncated, e.g. 1500000000999 ms gives "1500000000".
     * syncDateTime must be set.
     */
    public String getSyncSeconds() {
        return String.valueOf(syncDateTime.getTime() / 1000);
    }

    /**
     * The same whole seconds as an int, without a float's rounding.
     */
    public int getIntSyncSeconds() {
        return (int) (syncDateTime.getTime() / 1000);
    }
}
