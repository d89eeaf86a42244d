/*
 * Checks model and storage rules directly against Realm, without any screen: how Bayan formats
 * views, durations and its description; how the language filters and the default language select
 * bayans; how the watch-later playlist treats duplicates and order; which push payloads become
 * bayans; and the fallback of the last sync time. Each test writes its rows through the storage
 * helpers and reads them back through the same helpers.
 */
package com.bravaren.islamicvideolectures

import android.os.Bundle
import com.bravaren.islamicvideolectures.db.BayansStorage
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.db.SyncRecordStorage
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Language
import com.bravaren.islamicvideolectures.models.Playlist
import com.bravaren.islamicvideolectures.utils.RealmUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.util.Calendar
import java.util.Date

class RulesTest : AppTest() {
    /**
     * An unmanaged Bayan whose title is its dmId; languageId defaults to 2 unless given.
     */
    private fun bayan(dmId: String, views: Long, languageId: Int = 2) = Bayan().apply {
        this.dmId = dmId; this.views = views; this.languageId = languageId; title = dmId
    }

    @Test
    fun viewCountsAndDurationsAreFormatted() {
        // Below 1000 a count is plain; above it, one decimal is kept unless it is zero: 1500 gives
        // 1.5k, 1000 gives 1k, 1234567 gives 1.2M, and the sign is kept.
        assertEquals(listOf("999", "1k", "1.5k", "15k", "1.2M", "-1.5k"),
            listOf(999L, 1000L, 1500L, 15000L, 1234567L, -1500L).map { Bayan.format(it) })
        val b = bayan("d", 1500).apply { duration = 125; location = "Lahore" }
        assertEquals("02:05", b.formattedDurationTime())
        b.duration = 3725
        // 3725 s is 1 h, 2 min and 5 s; the hours field shows up here but was absent for 125 s.
        assertEquals("01:02:05", b.formattedDurationTime())
        // Location and formatted views are joined by a bullet while createdDate is unset.
        assertEquals("Lahore • 1.5k views", b.formattedDescription())
        b.createdDate = Calendar.getInstance().apply { add(Calendar.YEAR, -2) }.time
        // The description is passed as the message, so a failure shows the text that did not end
        // in "ago".
        assertTrue(b.formattedDescription(), b.formattedDescription().endsWith("ago"))
    }

    @Test
    fun languageFiltersAndTheDefaultLanguage() {
        LanguageStorage.createDefaults(realm)
        BayansStorage.addBayans(listOf(bayan("en", 1), bayan("ur", 2, LanguageStorage.UrduID)), realm)
        realm.executeTransaction { r -> r.where(Language::class.java).findAll().forEach { it.isOn = it.id == LanguageStorage.UrduID } }
        assertEquals(listOf("ur"), LanguageStorage.applyLanguagesFilter(BayansStorage.getAll(realm), realm).map { (it as Bayan).dmId })
        realm.executeTransaction { r -> r.where(Language::class.java).findAll().forEach { it.isOn = false } }
        // With every language off, the filter returns nothing rather than leaving the list
        // unfiltered.
        assertEquals(0, LanguageStorage.applyLanguagesFilter(BayansStorage.getAll(realm), realm).size)

        LanguageStorage.setDefaultForBayans(LanguageStorage.EnglishID, realm)
        assertEquals(LanguageStorage.EnglishID, LanguageStorage.getDefault(realm)!!.id)
        // The "en" bayan kept its default languageId, which this shows is EnglishID, so only it
        // passes the default filter.
        assertEquals(listOf("en"), LanguageStorage.applyDefaultFilter(BayansStorage.getAll(realm), realm).map { (it as Bayan).dmId })
        // An unknown language id throws; runCatching catches it, and the next line shows that the
        // old default stays.
        assertTrue(runCatching { LanguageStorage.setDefaultForBayans(99, realm) }.isFailure)
        assertEquals(LanguageStorage.EnglishID, LanguageStorage.getDefault(realm)!!.id)
    }

    @Test
    fun playlistsKeepEachBayanOnceAndListMostViewedFirst() {
        PlaylistStorage.createWatchLater(realm)
        // Called twice on purpose: the count of 1 below shows the second call adds no playlist.
        PlaylistStorage.createWatchLater(realm)
        BayansStorage.addBayans(listOf(bayan("a", 5), bayan("b", 50)), realm)
        PlaylistStorage.addBayanToWatchlater("a", realm)
        // "A" is not added next to "a", and removing "B" drops "b", so dmIds are matched ignoring
        // case.
        PlaylistStorage.addBayanToWatchlater("A", realm)
        PlaylistStorage.addBayanToWatchlater("b", realm)
        val watchLater = PlaylistStorage.getWatchLater(realm)!!
        assertEquals(listOf("a", "b"), watchLater.bayanDmIds.map { it.value })
        // bayanDmIds keeps the order of adding, while these results come most viewed first: b with
        // 50 views, then a with 5.
        assertEquals(listOf("b", "a"), watchLater.bayansRealmResults(realm).map { it.dmId })
        PlaylistStorage.removeBayanFromPlaylist(1, "B", realm)
        assertEquals(listOf("a"), watchLater.bayanDmIds.map { it.value })
        assertEquals(1, realm.where(Playlist::class.java).count())
        // Next id is highest id plus one, so with the watch-later playlist as id 1 this is 2.
        assertEquals(2, RealmUtils.getNextId(Playlist::class.java, realm))
        // getAll leaves out the watch-later playlist.
        assertTrue(PlaylistStorage.getAll(realm).isEmpty())
    }

    @Test
    fun notificationPayloadsNeedEveryNumberToBeStored() {
        val data = mapOf("dmId" to "n1", "title" to "T", "categoryId" to "2", "duration" to "60", "views" to "5",
            "order" to "0", "speakerId" to "3", "languageId" to "2", "recordTime" to "2024-01-02T03:04:05.250Z")
        val recorded = Date.from(Instant.parse("2024-01-02T03:04:05.250Z"))
        // Without "views" the payload gives null and nothing is stored, so every numeric field is
        // required.
        assertNull(BayansStorage.addFromNotificationData(data - "views"))
        assertEquals(0, BayansStorage.getAll(realm).size)
        val stored = BayansStorage.addFromNotificationData(data)!!
        assertEquals(listOf(3, 2), listOf(stored.speakerId, stored.categoryId))
        // recordTime is parsed with its milliseconds into createdDate.
        assertEquals(recorded, stored.createdDate)
        assertEquals(1, BayansStorage.getAll(realm).size)

        // n2 has no numeric fields and is skipped without an exception; n3 is stored even without
        // recordTime.
        BayansStorage.addFromNotificationBundle(Bundle().apply { putString("dmId", "n2"); putString("title", "T") }, realm)
        BayansStorage.addFromNotificationBundle(Bundle().apply { (data + ("dmId" to "n3") - "recordTime").forEach { putString(it.key, it.value) } }, realm)
        BayansStorage.addFromNotificationBundle(Bundle().apply { (data + ("dmId" to "n4")).forEach { putString(it.key, it.value) } }, realm)
        assertEquals(listOf("n1", "n3", "n4"), BayansStorage.getAll(realm).map { it.dmId })
        assertEquals(recorded, BayansStorage.getById("n4", realm)!!.createdDate)
    }

    @Test
    fun syncTimesFallBackToTheYear2000UntilSet() {
        // Before any record is set, the last sync time falls in the year 2000.
        assertEquals(2000, Calendar.getInstance().apply { time = SyncRecordStorage.getLastSyncTime(Bayan::class.java, realm, "") }.get(Calendar.YEAR))
        val now = Date()
        SyncRecordStorage.setLastSyncRecord(Bayan::class.java, now, realm, "")
        assertEquals(now, SyncRecordStorage.getLastSyncTime(Bayan::class.java, realm, ""))
        SyncRecordStorage.resetLastSyncs()
        assertEquals(2000, Calendar.getInstance().apply { time = SyncRecordStorage.getLastSyncTime(Bayan::class.java, realm, "") }.get(Calendar.YEAR))
    }
}
