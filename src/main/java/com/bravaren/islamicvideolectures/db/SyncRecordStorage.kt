/*
 * Keeps a last-sync time per entity in Realm, keyed by the class's simple name joined to a suffix,
 * so one class can hold several separate sync times; the Speaker class with suffix "X" uses the
 * key "SpeakerX". Reading a key that was never written gives a date in the year 2000 rather than
 * null.
 */
package com.bravaren.islamicvideolectures.db

import com.bravaren.islamicvideolectures.models.SyncRecord

import io.realm.Realm

import java.util.Calendar
import java.util.Date

object SyncRecordStorage {

    fun getLastSyncTime(entityType: Class<*>, realm: Realm, postFix: String): Date {
        val entityName = entityType.simpleName
        val syncRecord = realm.where(SyncRecord::class.java).equalTo("syncType", entityName + postFix).findFirst()
        if (syncRecord == null) {
            // Never synced: fall back to a time in the year 2000
            val cal = Calendar.getInstance()
            // Only the year changes, so month, day and time stay those of now, and any record
            // dated after 2000 counts as newer than this.
            cal.set(Calendar.YEAR, 2000)
            return cal.time
        } else {
            return syncRecord.syncDateTime
        }
    }

    /**
     * Opens and commits its own transaction, so callers must not already be inside one.
     */
    fun setLastSyncRecord(entityType: Class<*>, newSyncTime: Date, realm: Realm, postFix: String) {
        val entityName = entityType.simpleName
        val record = SyncRecord()
        record.syncType = entityName + postFix
        record.syncDateTime = newSyncTime
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(record)
        realm.commitTransaction()
    }

    /**
     * Works on its own default Realm and closes it, so every later getLastSyncTime call falls back
     * to the year-2000 date.
     */
    fun resetLastSyncs() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where(SyncRecord::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }

    fun setLastSyncRecordToNow(entityType: Class<*>, realm: Realm, postFix: String) {
        setLastSyncRecord(entityType, Date(), realm, postFix)
    }

}
