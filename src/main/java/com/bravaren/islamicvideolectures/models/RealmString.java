/*
 * Persisted wrapper holding one String in value, so that a string can sit where a Realm object is
 * required. equals and hashCode depend only on value, null included, so wrappers holding the same
 * text match in hash-based collections.
 */
package com.bravaren.islamicvideolectures.models;

import io.realm.RealmObject;
import io.realm.com_bravaren_islamicvideolectures_models_RealmStringRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmString extends RealmObject
        implements com_bravaren_islamicvideolectures_models_RealmStringRealmProxyInterface {

    public String value;

    public RealmString() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmString(String value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$value(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly, so a managed proxy and a plain instance holding the same
        // text are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        RealmString that = (RealmString) o;

        return realmGet$value() != null ? realmGet$value().equals(that.realmGet$value()) : that.realmGet$value() == null;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, matching equals, which treats two nulls as equal.
        return realmGet$value() != null ? realmGet$value().hashCode() : 0;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}
