// Stand-in for the accessor interface that Realm's annotation processor writes for Bayan.
package io.realm;

/**
 * Declares a realmGet$ and realmSet$ pair for each of fourteen Bayan fields, each setter taking
 * its getter's type.
 */
public interface com_bravaren_islamicvideolectures_models_BayanRealmProxyInterface {
    String realmGet$dmId();

    void realmSet$dmId(String value);

    int realmGet$languageId();

    void realmSet$languageId(int value);

    int realmGet$categoryId();

    void realmSet$categoryId(int value);

    int realmGet$speakerId();

    void realmSet$speakerId(int value);

    long realmGet$duration();

    void realmSet$duration(long value);

    long realmGet$views();

    void realmSet$views(long value);

    String realmGet$title();

    void realmSet$title(String value);

    java.util.Date realmGet$createdDate();

    void realmSet$createdDate(java.util.Date value);

    String realmGet$imageUrl();

    void realmSet$imageUrl(String value);

    String realmGet$link();

    void realmSet$link(String value);

    String realmGet$location();

    void realmSet$location(String value);

    boolean realmGet$deleted();

    void realmSet$deleted(boolean value);

    int realmGet$order();

    void realmSet$order(int value);

    java.util.Date realmGet$updateTime();

    void realmSet$updateTime(java.util.Date value);
}
