// Stand-in for the accessor interface that Realm's annotation processor writes for RealmString.
package io.realm;

public interface com_bravaren_islamicvideolectures_models_RealmStringRealmProxyInterface {
    String realmGet$value();

    void realmSet$value(String value);
}
