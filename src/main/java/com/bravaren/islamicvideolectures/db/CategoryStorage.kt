/*
 * Keeps Category records in Realm and keeps each category's lectureCount in step with the stored
 * bayans. createDefaults seeds a fixed set of categories only when the table is empty.
 * createTrending adds the special category with id 1. updateCategoryLectureCount recounts the
 * bayans of every category, narrowed by the language filter and, optionally, by speaker. Callers
 * such as BayansStorage run that recount after every bayan change, inside their own write
 * transaction.
 */
package com.bravaren.islamicvideolectures.db

import com.annimon.stream.Stream
import com.bravaren.islamicvideolectures.events.EventLogAnalytic
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Category
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import io.realm.Realm
import io.realm.RealmResults

object CategoryStorage {

    fun getById(categoryId: Int, realm: Realm): Category? {
        return realm.where(Category::class.java)
                .equalTo("id", categoryId)
                .findFirst()
    }

    fun getBayans(categoryId: Int, realm: Realm): RealmResults<Bayan> {
        return realm.where(Bayan::class.java)
                .equalTo("categoryId", categoryId)
                .findAll()
    }

    fun countBayans(categoryId: Int, realm: Realm): Long {
        return realm.where(Bayan::class.java)
                .equalTo("categoryId", categoryId)
                .count()
    }

    fun countBayansByLang(categoryId: Int, languageId: Int, realm: Realm): Long {
        return realm.where(Bayan::class.java)
                .equalTo("languageId", languageId)
                .equalTo("categoryId", categoryId)
                .count()
    }

    /**
     * Needs an open write transaction held by the caller.
     */
    fun saveCategory(category: Category, realm: Realm) {
        realm.copyToRealmOrUpdate(category)
    }

    /**
     * Finds the category by its English name "Trending" rather than by id 1.
     */
    fun getTrending(realm: Realm): Category? {
        return realm.where(Category::class.java)
            .equalTo("nameEnglish", "Trending")
            .findFirst()
    }

    /**
     * Runs in its own transaction, so it must not be called while one is already open.
     */
    fun createTrending(realm: Realm) {
        val cat = Category()
        cat.id = 1
        cat.nameEnglish = "Trending"
        cat.nameArabic = "تتجه"
        cat.nameUrdu = "رجحان سازی"

        realm.executeTransaction {
            it.copyToRealmOrUpdate(cat)
        }
    }

    /**
     * Seeding happens only when no category at all is stored, so the defaults are never re-added
     * over existing data.
     */
    fun createDefaults(selectedSpeakerId: Int, realm: Realm) {
        val count = realm.where(Category::class.java)
                .count()

        if (count > 0)
            return

        // Index 7 falls through to else, so the eight defaults get ids 2 to 9, leaving id 1 for
        // Trending.
        val cats = MutableList(8) {
            idx ->
            when (idx) {
                0 -> Category(2, "Prayer", "نماز", "اصلاة",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/namaz.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                1 -> Category(3, "Reforms & Improvements", "اصلاحی بیانات", "الإصلاحات والتحسينات",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/islahi.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                2 -> Category(4, "Good Character", "حسنِ اخلاق", "شخصية جيدة",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/husne%20akhlaq.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                3 -> Category(5, "Pilgrimage & Fasting", "حج و روزہ", "الحج والصيام",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/hujroza.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                4 -> Category(6, "Repentance", "توبہ", "توبة",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/tuba.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                5 -> Category(7, "Justice", "عدل و انصاف", "عدل و انصاف",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/justice.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                6 -> Category(8, "Quran & Sunnah", "\u0642\u0631\u0627\u0653\u0646 \u0648 \u0633\u0646\u062a", "القرآن والسنة",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/quran.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                else -> Category(9, "Islam", "اسلام", "الإسلام",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/islam.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN")
            }
        }

        // Saving and recounting happen in one transaction, so the new categories are never stored
        // without counts.
        realm.executeTransaction {
            it.copyToRealmOrUpdate(cats)
            this@CategoryStorage.updateCategoryLectureCount(it, selectedSpeakerId)
        }
    }

    fun getCategories(realm: Realm): RealmResults<Category> {
        return realm.where(Category::class.java)
                .sort("order")
                .findAll()
    }

    /**
     * Must run inside a write transaction, because it assigns lectureCount on managed categories.
     */
    fun updateCategoryLectureCount(realm: Realm, speakerId: Int) {
        try {
            Stream.of(getCategories(realm)).forEach {
                val catQuery = realm.where(Bayan::class.java).equalTo("categoryId", it.id)
                // Each count is narrowed by LanguageStorage.applyLanguagesFilter before the
                // speaker filter is added.
                val bayansCountQuery = LanguageStorage.applyLanguagesFilter(catQuery, realm)

                // -1 means no speaker filter
                if (speakerId != -1)
                    bayansCountQuery.equalTo("speakerId", speakerId)

                // For example, a category holding 5 matching bayans, 2 of them by speakerId 7,
                // gets 2 when speakerId is 7 and 5 when it is -1.
                it.lectureCount = bayansCountQuery.count().toInt()

                // Category id 1 is not copied back, while every other category is.
                if (it.id != 1)
                    realm.copyToRealmOrUpdate(it)
            }
        } catch (exc: Exception) {
            MainThreadBus.getInstance().post(EventLogAnalytic("LC", "Category", exc.message))
        }

    }

    /**
     * Needs an open write transaction held by the caller.
     */
    fun delete(id: Int, realm: Realm) {
        realm.where(Category::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
    }

    /**
     * Opens its own transaction. An incoming category is written only if no category with its id
     * exists or the stored one differs by Category's equals. After that, all lecture counts are
     * recomputed.
     */
    fun addCategories(categoryList: List<Category>, selectedSpeakerId: Int, realm: Realm) {
        realm.beginTransaction()

        Stream.of(categoryList).forEach {
            val cat = getById(it.id, realm)
            if (cat == null || cat != it)
                realm.copyToRealmOrUpdate(it)
        }

        updateCategoryLectureCount(realm, selectedSpeakerId)

        realm.commitTransaction()
    }
}
