// Stand-in for the accessor interface that Realm's annotation processor writes for RealmInt.
package io.realm;

public interface com_bravaren_islamicvideolectures_models_RealmIntRealmProxyInterface {
    int realmGet$value();

    void realmSet$value(int value);
}
