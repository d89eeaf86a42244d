// Stand-in for the accessor interface that Realm's annotation processor writes for Category.
package io.realm;

/**
 * Declares a realmGet$ and realmSet$ pair for each of eight Category fields.
 */
public interface com_bravaren_islamicvideolectures_models_CategoryRealmProxyInterface {
    int realmGet$id();

    void realmSet$id(int value);

    String realmGet$nameEnglish();

    void realmSet$nameEnglish(String value);

    String realmGet$nameUrdu();

    void realmSet$nameUrdu(String value);

    String realmGet$nameArabic();

    void realmSet$nameArabic(String value);

    String realmGet$imageUrl();

    void realmSet$imageUrl(String value);

    boolean realmGet$deleted();

    void realmSet$deleted(boolean value);

    int realmGet$order();

    void realmSet$order(int value);

    int realmGet$lectureCount();

    void realmSet$lectureCount(int value);
}
