/*
 * Realm-stored speaker record keyed by id that also acts as a dashboard item, reporting its id,
 * name and the Speaker type through the RealmDashboardItem methods. Equality and hashing use only
 * id, languageId, name and imageUrl, so two copies that differ only in lectureCount or deleted
 * compare equal and hash alike.
 */
package com.bravaren.islamicvideolectures.models;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class Speaker implements RealmDashboardItem {
    @PrimaryKey
    public int id;
    public String name;
    public int languageId;
    public String imageUrl;
    public int lectureCount;
    public boolean deleted;

    public Speaker() {}

    public Speaker(int id, String name, int languageId, String imageUrl) {
        this.id = id;
        this.name = name;
        this.languageId = languageId;
        this.imageUrl = imageUrl;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public DashboardItemType getType() {
        return DashboardItemType.Speaker;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Speaker)) { return false; }

        Speaker speaker = (Speaker) o;
        if (id != speaker.id) { return false; }
        if (languageId != speaker.languageId) { return false; }
        // A null name matches only another null name; imageUrl follows the same rule below.
        if (name != null ? !name.equals(speaker.name) : speaker.name != null) {
            return false;
        }
        return imageUrl != null ? imageUrl.equals(speaker.imageUrl) : speaker.imageUrl == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares with the usual 31 multiplier, so
        // speakers that are equal always share a hash code.
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + languageId;
        return result;
    }

    @Override
    public String toString() {
        // Returns only the name, so a speaker with no name prints as null.
        return name;
    }
}
