// Stand-in for the accessor interface that Realm's annotation processor writes for Language.
package io.realm;

public interface com_bravaren_islamicvideolectures_models_LanguageRealmProxyInterface {
    int realmGet$id();

    void realmSet$id(int value);

    String realmGet$name();

    void realmSet$name(String value);

    boolean realmGet$isDefaultForBayans();

    void realmSet$isDefaultForBayans(boolean value);

    boolean realmGet$isOn();

    void realmSet$isOn(boolean value);
}
