/*
 * Persisted category with English, Urdu and Arabic names, shown on the dashboard through
 * RealmDashboardItem with type Category. getName(int) and setName pick the name column by app
 * language id: 3 selects Urdu, 4 Arabic, and 2 or any other id English, so an unknown id never
 * fails. equals compares id, order, all three names and imageUrl. hashCode uses id, the names and
 * imageUrl, a subset of those fields, so equal objects still hash alike. deleted and lectureCount
 * play no part in equality.
 */
package com.bravaren.islamicvideolectures.models;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_bravaren_islamicvideolectures_models_CategoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@RealmClass
public class Category implements RealmDashboardItem,
        com_bravaren_islamicvideolectures_models_CategoryRealmProxyInterface {

    public Category() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public DashboardItemType getType() {
        // A fixed type, so handlers of RealmDashboardItem can branch on it.
        return DashboardItemType.Category;
    }

    @Override
    public int getId() {
        return realmGet$id();
    }

    @Override
    public String getName() {
        // The interface name is always the English column, whatever the app language is.
        return realmGet$nameEnglish();
    }

    public String getName(int appLanguageId) {
        String name;
        switch (appLanguageId) {
            case 3: { //URDU
                // No fallback here: a missing Urdu name returns null rather than the English one.
                name = realmGet$nameUrdu();
                break;
            }
            case 4: { //ARABIC
                name = realmGet$nameArabic();
                break;
            }
            // default falls through into case 2, so any id other than 3 or 4 reads the English
            // name.
            default:
            case 2: { //ENGLISH
                name = realmGet$nameEnglish();
                break;
            }
        }
        return name;
    }

    public void setName(String name, int appLanguageId) {
        switch (appLanguageId) {
            case 3: { //URDU
                realmSet$nameUrdu(name);
                break;
            }
            case 4: { //ARABIC
                realmSet$nameArabic(name);
                break;
            }
            // Unknown ids likewise write into the English name, overwriting it.
            default:
            case 2: { //ENGLISH
                realmSet$nameEnglish(name);
                break;
            }
        }
    }

    /**
     * id is the primary key; equality and hashing both start from it.
     */
    @PrimaryKey
    public int id;
    public String nameEnglish;
    public String nameUrdu;
    public String nameArabic;
    public String imageUrl;
    public boolean deleted;
    public int order;
    /**
     * Neither constructor sets this count, so it stays 0 until assigned.
     */
    public int lectureCount;

    /**
     * This constructor leaves deleted false and order and lectureCount at 0.
     */
    public Category(int id, String nameEnglish, String nameUrdu, String nameArabic, String imageUrl) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        realmSet$nameEnglish(nameEnglish);
        realmSet$nameUrdu(nameUrdu);
        realmSet$nameArabic(nameArabic);
        realmSet$imageUrl(imageUrl);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof check, rather than a class check, lets a managed proxy subclass equal a
        // plain Category that holds the same values.
        if (!(o instanceof Category)) return false;

        Category category = (Category) o;

        // Values are read through realmGet$, so managed proxies compare their stored values.
        if (realmGet$id() != category.realmGet$id()) return false;
        if (realmGet$order() != category.realmGet$order()) return false;
        if (realmGet$nameEnglish() != null ? !realmGet$nameEnglish().equals(category.realmGet$nameEnglish()) : category.realmGet$nameEnglish() != null)
            return false;
        if (realmGet$nameUrdu() != null ? !realmGet$nameUrdu().equals(category.realmGet$nameUrdu()) : category.realmGet$nameUrdu() != null)
            return false;
        if (realmGet$nameArabic() != null ? !realmGet$nameArabic().equals(category.realmGet$nameArabic()) : category.realmGet$nameArabic() != null)
            return false;
        return realmGet$imageUrl() != null ? realmGet$imageUrl().equals(category.realmGet$imageUrl()) : category.realmGet$imageUrl() == null;
    }

    @Override
    public int hashCode() {
        // order is left out of the hash; this stays consistent with equals, because equal objects
        // also agree on every hashed field.
        int result = realmGet$id();
        result = 31 * result + (realmGet$nameEnglish() != null ? realmGet$nameEnglish().hashCode() : 0);
        result = 31 * result + (realmGet$nameUrdu() != null ? realmGet$nameUrdu().hashCode() : 0);
        result = 31 * result + (realmGet$nameArabic() != null ? realmGet$nameArabic().hashCode() : 0);
        result = 31 * result + (realmGet$imageUrl() != null ? realmGet$imageUrl().hashCode() : 0);
        return result;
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
    public String realmGet$nameEnglish() {
        return nameEnglish;
    }

    @Override
    public void realmSet$nameEnglish(String nameEnglish) {
        this.nameEnglish = nameEnglish;
    }

    @Override
    public String realmGet$nameUrdu() {
        return nameUrdu;
    }

    @Override
    public void realmSet$nameUrdu(String nameUrdu) {
        this.nameUrdu = nameUrdu;
    }

    @Override
    public String realmGet$nameArabic() {
        return nameArabic;
    }

    @Override
    public void realmSet$nameArabic(String nameArabic) {
        this.nameArabic = nameArabic;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    @Override
    public void realmSet$deleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public int realmGet$lectureCount() {
        return lectureCount;
    }

    @Override
    public void realmSet$lectureCount(int lectureCount) {
        this.lectureCount = lectureCount;
    }
}
