/*
 * Persisted wrapper holding one int in value, so that an int can sit where a Realm object is
 * required, such as in an object list.
 */
package com.bravaren.islamicvideolectures.models;

import io.realm.RealmObject;
import io.realm.com_bravaren_islamicvideolectures_models_RealmIntRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmInt extends RealmObject
        implements com_bravaren_islamicvideolectures_models_RealmIntRealmProxyInterface {

    public int value;

    public RealmInt() {
        // Proxy subclasses inject their Realm context here; plain instances skip this.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmInt(int value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$value(value);
    }

    @Override
    public int realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(int value) {
        this.value = value;
    }
}
