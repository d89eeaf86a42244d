/*
 * Reads and writes Speaker rows in a caller-supplied Realm, seeds a fixed default list when the
 * table is empty, and recomputes each speaker's lecture count from its Bayan rows after the
 * language filter. Seeding and bulk adds recount lectures inside the same write transaction that
 * stored the speakers, so updateSpeakerLectureCount must always run inside an open transaction.
 * Messaging topic subscriptions follow which languages are on, and the dashboard speaker id is
 * kept as an integer setting. No method here closes the Realm it is given.
 */
package com.bravaren.islamicvideolectures.db

import android.content.Context
import android.preference.PreferenceManager

import com.annimon.stream.Stream
import com.google.firebase.messaging.FirebaseMessaging
import com.bravaren.islamicvideolectures.events.EventLogAnalytic
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.MainThreadBus

import io.realm.Realm
import io.realm.RealmResults

object SpeakerStorage {
    fun getById(speakerId: Int, realm: Realm): Speaker? {
        return realm.where(Speaker::class.java)
                .equalTo("id", speakerId)
                .findFirst()
    }

    /**
     * Seeds only when the Speaker table is empty, so it can run on every launch; with six stored
     * rows the count is 6 and it returns at once.
     */
    fun createDefaults(realm: Realm) {
        val dbSpeakersCount = realm.where(Speaker::class.java).count()
        if (dbSpeakersCount > 0)
            return

        val speakers = ArrayList<Speaker>()
        speakers.add(Speaker(1, "Tariq Jameel", LanguageStorage.UrduID, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/tariq%20jameel.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"))
        speakers.add(Speaker(2, "Mufti Menk", LanguageStorage.EnglishID, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/menk.jpeg?alt=media&token=YOUR_DOWNLOAD_TOKEN"))
        speakers.add(Speaker(3, "Zakir Naik", LanguageStorage.UrduID, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/zakir%20naik.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"))
        speakers.add(Speaker(4, "Tahir ul Qadri", LanguageStorage.UrduID, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/qadri.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"))
        speakers.add(Speaker(5, "Nouman Ali Khan", LanguageStorage.EnglishID, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/naoman.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"))
        speakers.add(Speaker(6, "Yasmin Mogahed", LanguageStorage.EnglishID, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/yasmin.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"))
        // The insert and the recount share one transaction, because updateSpeakerLectureCount
        // writes through copyToRealmOrUpdate and needs a write transaction already open.
        realm.executeTransaction {
            it.copyToRealmOrUpdate(speakers)
            updateSpeakerLectureCount(it)
        }
    }

    fun getAll(realm: Realm): RealmResults<Speaker> {
        return realm.where(Speaker::class.java)
                .sort("id")
                .findAll()
    }

    /**
     * For each speaker, counts its Bayan rows that pass the language filter and stores that count;
     * a speaker with 10 bayans of which 4 pass gets lectureCount 4. An exception stops the loop
     * and is posted as an analytics event instead of being thrown, so speakers handled before it
     * keep their new counts.
     */
    fun updateSpeakerLectureCount(realm: Realm) {
        try {
            val speakers = SpeakerStorage.getAll(realm)
            Stream.of(speakers).forEach { speaker ->
                var speakerVideos = LanguageStorage.applyLanguagesFilter(
                        BayansStorage.getBySpeakerId(speaker.id, realm), realm)
                speaker.lectureCount = speakerVideos.count().toInt()
                realm.copyToRealmOrUpdate(speaker)
            }
        } catch (e: Exception) {
            MainThreadBus.getInstance().post(EventLogAnalytic("LC", "Speaker", e.message))
        }
    }

    fun delete(id: Int, realm: Realm) {
        realm.where(Speaker::class.java)
                .equalTo("id", id)
                .findAll()
                .deleteAllFromRealm()
    }

    /**
     * Counts every Bayan for the speaker without the language filter, so the result can exceed the
     * stored lectureCount.
     */
    fun countVideos(speakerId: Int, realm: Realm): Long {
        return realm.where(Bayan::class.java)
                .equalTo("speakerId", speakerId).count()
    }

    fun getBayans(speakerId: Int, realm: Realm): RealmResults<Bayan> {
        return realm.where(Bayan::class.java)
                .equalTo("speakerId", speakerId).findAll()
    }

    fun getFavorite(context: Context, realm: Realm): Speaker? {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // -1 is the default when no favorite is stored; the lookup then returns null unless a
        // speaker has id -1.
        val favoriteSpeakerId = sharedPref.getInt("pref_key_favorite_speaker", -1)
        return realm.where(Speaker::class.java).equalTo("id", favoriteSpeakerId).findFirst()
    }

    /**
     * Writes only the incoming speakers that are missing or not equal to the stored row, then
     * recounts lectures for all speakers. It opens and commits its own transaction, so it must not
     * be called while another one is open.
     */
    fun addSpeakers(speakersList: List<Speaker>, realm: Realm) {
        realm.beginTransaction()
        Stream.of(speakersList).forEach({ s ->
            val dbSpeaker = SpeakerStorage.getById(s.id, realm)
            if (dbSpeaker == null || dbSpeaker != s) {
                realm.copyToRealmOrUpdate(s)
            }
        })
        SpeakerStorage.updateSpeakerLectureCount(realm)
        realm.commitTransaction()
    }

    /**
     * Subscribes to the topic of each speaker whose language is among the enabled ones and
     * unsubscribes from all the others, so every speaker's topic is set on each call.
     */
    fun updateSubscriptionByLanguagesOn(realm: Realm) {
        var languages = LanguageStorage.getAllOn(realm)
        val speakers = getAll(realm)
        // Topic names are the speaker names with spaces replaced by underscores
        Stream.of(speakers).forEach { speaker ->
            if (Stream.of(languages).anyMatch { l -> l.id == speaker.languageId }) {
                FirebaseMessaging.getInstance().subscribeToTopic(speaker.name.replace(" ", "_"))
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(speaker.name.replace(" ", "_"))
            }
        }
    }

    fun getDashboardSpeakerId(realm: Realm): Int {
        return SettingStorage.getIntSetting("DashboardSpeakerId", realm)
    }

    fun getDashboardSpeaker(realm: Realm): Speaker? {
        val dashboardSpeakerId = SettingStorage.getIntSetting("DashboardSpeakerId", realm)
        // -1 means no dashboard speaker is set; any other id may still return null if that speaker
        // was deleted.
        return if (dashboardSpeakerId == -1) null else getById(dashboardSpeakerId, realm)
    }

    fun setDashboardSpeakerId(speakerId: Int, realm: Realm) {
        SettingStorage.setSetting("DashboardSpeakerId", speakerId, realm)
    }
}
