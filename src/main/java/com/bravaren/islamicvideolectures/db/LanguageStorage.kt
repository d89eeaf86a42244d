/*
 * Reads and writes Language rows in Realm and uses them to narrow Bayan queries and results.
 * createDefaults seeds five fixed languages once, the first being the "All" pseudo-language. After
 * that, the isOn flags drive applyLanguagesFilter and the isDefaultForBayans flag drives
 * applyDefaultFilter. Every method works on the caller's Realm. Only createDefaults and
 * setDefaultForBayans open their own transaction, so delete has to be called inside a transaction
 * the caller already holds.
 */
package com.bravaren.islamicvideolectures.db

import com.annimon.stream.Stream
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Language
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

object LanguageStorage {

    /**
     * Fixed ids seeded by createDefaults; AllLanguagesID marks the pseudo-language that getAll and
     * getAllOn leave out and that applyDefaultFilter treats as no filter at all.
     */
    var AllLanguagesID = 1
    var EnglishID = 2
    var UrduID = 3
    var ArabicID = 4
    var FrenchID = 5

    fun getById(languageId: Int, realm: Realm): Language? {
        return realm.where(Language::class.java).equalTo("id", languageId).findFirst()}

    fun createDefaults(realm: Realm)
    {
        // Seeds only into an empty table, so flags the user has changed on existing rows survive
        // later calls.
        if (realm.where(Language::class.java).count() > 0) {
            return
        }
        var defaultLanguages = ArrayList<Language>()
        // The third argument is passed only for All; the other four languages take whatever
        // Language's constructor defaults to.
        defaultLanguages.add(Language(AllLanguagesID, "All",true))
        defaultLanguages.add(Language(EnglishID, "English"))
        defaultLanguages.add(Language(UrduID, "اردو"))
        defaultLanguages.add(Language(ArabicID, "العربی"))
        defaultLanguages.add(Language(FrenchID, "Français"))
        realm.executeTransaction{t->t.copyToRealmOrUpdate(defaultLanguages)}
    }

    fun getAllIncludingAll(realm: Realm): RealmResults<Language>
    {
        return realm.where(Language::class.java).sort("id").findAll()
    }

    fun delete(id: Int, realm: Realm)
    {
        realm.where(Language::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
    }


    fun countVideos(languageId: Int, realm: Realm): Long {
        return realm.where(Bayan::class.java).equalTo("languageId", languageId).count()
    }


    fun getBayans(languageId: Int, realm: Realm) : RealmResults<Bayan>
    {
        return realm.where(Bayan::class.java).equalTo("languageId", languageId).findAll()
    }

    fun getByName(languageName: String, realm: Realm): Language? {
        return realm.where(Language::class.java).equalTo("name", languageName).findFirst()
    }


    fun setDefaultForBayans(languageId: Int, realm: Realm)
    {
        realm.executeTransaction {
            // Clears every current default first, so that after the transaction at most the chosen
            // row carries the flag.
            Stream.of(realm.where(Language::class.java).equalTo("isDefaultForBayans", true).findAll())
                    .forEach{t->t.isDefaultForBayans = false}

            val language = getById(languageId, it)
            // The id must exist; a missing row makes !! throw inside the transaction.
            language!!.isDefaultForBayans = true
        }
    }

    fun getDefault(realm: Realm ): Language?
    {
        return realm.where(Language::class.java).equalTo("isDefaultForBayans", true).findFirst()
    }

    fun applyLanguagesFilter(query: RealmQuery<*>, realm:Realm ): RealmQuery<*>
    {
        // For example, with English (2) and Urdu (3) switched on this yields [2, 3], and the query
        // keeps only rows whose languageId is 2 or 3.
        val selectedLanguageIds =  realm.where(Language::class.java).equalTo("isOn", true).findAll().map{t->t.id}.toTypedArray()
        // No language enabled: match nothing, as `in` refuses an empty list
        if(selectedLanguageIds.size < 1)
            return  query.equalTo("languageId", -1)
        return  query.`in`("languageId", selectedLanguageIds)
    }

    fun applyLanguagesFilter(realmResults: RealmResults<*>, realm: Realm ): RealmResults<*>
    {
        val selectedLanguageIds =  realm.where(Language::class.java).equalTo("isOn", true).findAll().map{t->t.id}.toTypedArray()
        // No language enabled: match nothing
        if(selectedLanguageIds.size < 1)
            return  realmResults.where().equalTo("languageId", -1).findAll()
        return  realmResults.where().`in`("languageId", selectedLanguageIds).findAll()
    }

    fun applyDefaultFilter(realmResults: RealmResults<*>, realm: Realm ): RealmResults<*>
    {
        var  newResults = realmResults
        // With no default or with All as default the input is returned unchanged; with Urdu as
        // default only rows with languageId 3 are kept.
        if(getDefault(realm) != null &&  getDefault(realm)!!.id !=  AllLanguagesID)
        {
            newResults = realmResults.where().equalTo("languageId", getDefault(realm)!!.id) .findAll()
        }
        return newResults
    }

    fun getAll(realm: Realm ): RealmResults<Language>
    {
        // Sorted by name rather than id, so the order follows the stored display names.
        return realm.where(Language::class.java).notEqualTo("id", AllLanguagesID).sort("name").findAll()
    }

    fun getAllOn(realm: Realm ): RealmResults<Language>
    {
        return realm.where(Language::class.java).notEqualTo("id", AllLanguagesID).equalTo("isOn", true).sort("name").findAll()
    }
}
