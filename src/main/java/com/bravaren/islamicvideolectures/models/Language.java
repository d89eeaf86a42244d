/*
 * Persisted language option keyed by id, with a display name and two flags. The two-argument
 * constructor switches the language on. The three-argument constructor chains to it and also sets
 * isDefaultForBayans, which otherwise stays false. toString returns the name, so the object
 * appears as its name wherever it is turned into text.
 */
package com.bravaren.islamicvideolectures.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_bravaren_islamicvideolectures_models_LanguageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Language extends RealmObject
        implements com_bravaren_islamicvideolectures_models_LanguageRealmProxyInterface {

    /**
     * id is the primary key.
     */
    @PrimaryKey
    public int id;
    public String name;
    public boolean isDefaultForBayans;
    public boolean isOn;

    public Language() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Language(int id, String name) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        realmSet$name(name);
        // New languages start switched on.
        realmSet$isOn(true);
    }

    public Language(int id, String name, boolean isDefaultForBayans) {
        this(id, name);
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isDefaultForBayans(isDefaultForBayans);
    }

    @Override
    public String toString() {
        // Returns null if no name was ever set.
        return realmGet$name();
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public boolean realmGet$isDefaultForBayans() {
        return isDefaultForBayans;
    }

    @Override
    public void realmSet$isDefaultForBayans(boolean isDefaultForBayans) {
        this.isDefaultForBayans = isDefaultForBayans;
    }

    @Override
    public boolean realmGet$isOn() {
        return isOn;
    }

    @Override
    public void realmSet$isOn(boolean isOn) {
        this.isOn = isOn;
    }
}
