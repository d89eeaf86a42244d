/*
 * Field name constants for playlists; BAYAN_DM_IDS.VALUE is the dotted path "bayanDmIds.value",
 * which reaches the value of each linked wrapper.
 */
package com.bravaren.islamicvideolectures.models;

/**
 * Convenience class that holds all field names.
 */
public final class PlaylistFields {
    public static final String ID = "id";
    public static final String NAME = "name";

    public static final class BAYAN_DM_IDS {
        public static final String $ = "bayanDmIds";
        public static final String VALUE = BAYAN_DM_IDS.$ + ".value";
    }
}
