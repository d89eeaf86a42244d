/*
 * Keeps Bayan records in Realm: it looks them up by id, speaker or category, picks random ones,
 * saves them from push-notification payloads and deletes them. Every write path (addBayans,
 * addBayansWithTransaction, delete) ends by recounting lectures per speaker and then per category
 * for the dashboard speaker, so those counts follow the stored bayans. addBayans opens and commits
 * its own transaction. addBayansWithTransaction and delete write without one, so their caller must
 * already be inside a write transaction.
 */
package com.bravaren.islamicvideolectures.db

import android.os.Bundle
import android.util.Log
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Speaker
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Random

object BayansStorage {

    fun getById(bayanId: String, realm: Realm): Bayan? {
        return realm.where(Bayan::class.java)
                .equalTo("dmId", bayanId)
                .findFirst()

    }

    /**
     * Takes the dmIds of all bayans in query order and keeps the last `limit`, so with 10 bayans
     * and limit 3 it returns the three that come last. If there are no ids it falls back to the
     * plain unfiltered query.
     */
    fun getRandomBayans(limit: Int, realm: Realm): RealmResults<Bayan> {
        val results = realm.where(Bayan::class.java).findAll()
        val dmIds = results.map { it.dmId }.takeLast(limit)

        return if (dmIds.isEmpty())
            realm.where(Bayan::class.java).findAll()
        else realm.where(Bayan::class.java).`in`("dmId", dmIds.toTypedArray()).findAll()
    }

    /**
     * Returns null when the speaker has no bayans. Otherwise it returns one of them at a uniformly
     * random index.
     */
    fun getRandomBayansBySpeaker(speakerId: Int, realm: Realm): Bayan? {
        val results = realm.where(Bayan::class.java)
                .equalTo("speakerId", speakerId)
                .findAll()

        return if (results.size < 1) null else results[Random().nextInt(results.size)]
    }

    /**
     * Realm only allows deleteAllFromRealm inside a write transaction, so the caller must hold
     * one. The recounts after it then run in that same transaction.
     */
    fun delete(dmId: String, realm: Realm) {
        realm.where(Bayan::class.java)
                .equalTo("dmId", dmId).findAll().deleteAllFromRealm()
        SpeakerStorage.updateSpeakerLectureCount(realm)
        val id = SpeakerStorage.getDashboardSpeakerId(realm)
        CategoryStorage.updateCategoryLectureCount(realm, id)
    }

    /**
     * Any missing key hit by !!, or any non-numeric number field, throws into the outer catch, so
     * nothing is saved. Missing title, location or imageUrl just stay null.
     */
    fun addFromNotificationBundle(data: Bundle, realm: Realm) {
        try {
            val bayan = Bayan()
            bayan.dmId = data.getString("dmId")
            bayan.categoryId = data.getString("categoryId")!!.toInt()
            bayan.title = data.getString("title")
            bayan.duration = data.getString("duration")!!.toLong()
            bayan.views = data.getString("views")!!.toLong()
            bayan.location = data.getString("location")
            bayan.order = data.getString("order")!!.toInt()
            bayan.imageUrl = data.getString("imageUrl")

            // A bad or missing recordTime is only logged, and the bayan is still saved with
            // createdDate left unset.
            try {
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
                bayan.createdDate = df.parse(data.getString("recordTime"))
            } catch (exc: Exception) {
                Log.e("addFromNotifBundle", "Error parsing recordTime " + data["recordTime"] + " " + exc.message)
            }

            bayan.speakerId = data.getString("speakerId")!!.toInt()
            bayan.languageId = data.getString("languageId")!!.toInt()
            // addBayan begins its own transaction, so this must not be called while one is already
            // open on this realm.
            addBayan(bayan, realm)
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Same parsing as addFromNotificationBundle, but it writes through its own default Realm
     * instance. It returns the unmanaged bayan, or null when parsing fails.
     */
    fun addFromNotificationData(data: Map<String, String>): Bayan? {
        try {
            val bayan = Bayan()
            bayan.dmId = data["dmId"]
            bayan.categoryId = data["categoryId"]!!.toInt()
            bayan.title = data["title"]
            bayan.duration = data["duration"]!!.toLong()
            bayan.views = data["views"]!!.toLong()
            bayan.location = data["location"]
            bayan.order = data["order"]!!.toInt()
            bayan.imageUrl = data["imageUrl"]
            try {
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
                bayan.createdDate = df.parse(data["recordTime"])
            } catch (exc: Exception) {
                Log.e("addFromNotifData", "Error parsing recordTime " + data["recordTime"].toString() + " " + exc.message)
            }

            bayan.speakerId = data["speakerId"]!!.toInt()
            bayan.languageId = data["languageId"]!!.toInt()

            val realm = Realm.getDefaultInstance()
            addBayan(bayan, realm)
            realm.close()

            return bayan
        } catch (exc: Exception) {
            exc.printStackTrace()
            Log.e("BayansStorage", "Parse Error : " + exc.message)
            return null
        }
    }

    fun getTrending(realm: Realm): RealmResults<Bayan> {
        // When no category is named "Trending", category id 1 is used instead. Results are ordered
        // by order, then by views, both highest first.
        val catId = CategoryStorage.getTrending(realm)?.id ?: 1

        return realm.where(Bayan::class.java)
                .equalTo("categoryId", catId)
                .sort("order", Sort.DESCENDING, "views", Sort.DESCENDING)
                .findAll()
    }

    fun getAll(realm: Realm): RealmResults<Bayan> {
        return realm.where(Bayan::class.java).findAll()
    }

    fun addBayan(bayan: Bayan, realm: Realm) {
        addBayans(listOf(bayan), realm)
    }

    fun addBayans(bayans: List<Bayan>, realm: Realm) {
        realm.beginTransaction()

        // Bayans with an existing primary key are overwritten, and new ones are inserted.
        realm.copyToRealmOrUpdate(bayans)

        SpeakerStorage.updateSpeakerLectureCount(realm)
        val id = SpeakerStorage.getDashboardSpeakerId(realm)
        CategoryStorage.updateCategoryLectureCount(realm, id)

        realm.commitTransaction()
    }

    /**
     * Does no begin or commit of its own, so the caller must already be in a write transaction.
     */
    fun addBayansWithTransaction(bayans: List<Bayan>, realm: Realm) {
        realm.copyToRealmOrUpdate(bayans)
        SpeakerStorage.updateSpeakerLectureCount(realm)
        val id = SpeakerStorage.getDashboardSpeakerId(realm)
        CategoryStorage.updateCategoryLectureCount(realm, id)
    }

    /**
     * Unlike delete, this does not refresh the speaker or category lecture counts.
     */
    fun deleteBySpeaker(speaker: Speaker, realm: Realm) {
        realm.where(Bayan::class.java)
                .equalTo("speakerId", speaker.id).findAll().deleteAllFromRealm()
    }

    /**
     * Returns the unexecuted query so callers can add filters or sorting before fetching.
     */
    fun getBySpeakerId(speakerId: Int, realm: Realm): RealmQuery<Bayan> {
        return realm.where(Bayan::class.java)
                .equalTo("speakerId", speakerId)
    }

    fun getRandomBayan(realm: Realm): Bayan? {
        val results = realm.where(Bayan::class.java)
                .findAll()

        return if (results.size < 1) null else results[Random().nextInt(results.size)]
    }

}
