/*
 * Runs the sync of categories, speakers and bayans against a fake backend that firestore(...)
 * feeds with JSON built from the sample file, then checks what lands in Realm. It covers the first
 * sync and its loading dialog, reading bayans page by page up to the counter, later syncs that
 * take only newer documents and apply deletions, and a failed category or speaker sync that keeps
 * its sync record unwritten.
 */
package com.bravaren.islamicvideolectures

import com.bravaren.islamicvideolectures.db.CategoryStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.db.SyncRecordStorage
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Category
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.models.SyncRecord
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SyncTest : AppTest() {
    /**
     * Parsed afresh on each call, so a test can change its copy freely.
     */
    private fun sample() = JsonParser().parse(File("stubs/firestore-sample.json").readText()).asJsonObject

    private fun JsonObject.doc(collection: String, id: String) = getAsJsonObject(collection).getAsJsonObject(id)

    /**
     * Used where a test starts MainActivity itself instead of going through firstRun().
     */
    private fun later() = prefs.edit().putInt("pref_key_languages", 1).commit()

    @Test
    fun firstSyncStoresEverythingWithCountsAndClosesTheLoadingDialog() {
        firstRun()
        assertEquals(4, realm.where(Category::class.java).count())
        assertEquals(3, realm.where(Speaker::class.java).count())
        assertEquals(6, realm.where(Bayan::class.java).count())
        assertEquals(2, CategoryStorage.getById(2, realm)!!.lectureCount)
        // Each count is 2 here; the later-sync test shows these counts follow the bayans as they
        // are added and deleted.
        assertEquals(2, SpeakerStorage.getById(3, realm)!!.lectureCount)
        val loading = dialog()
        assertTrue(texts(loading.view).contains("Loading new Bayans..."))
        assertFalse(loading.isShowing)
    }

    @Test
    fun bayansAreReadPageByPageUpToTheCounter() {
        val data = sample()
        val bayans = data.getAsJsonObject("bayans-store")
        // Adds 230 copies of b1, 236 bayans in all, with distinct update times: i = 75 gives
        // minute 1, second 15.
        for (i in 10..239) {
            val doc = bayans.getAsJsonObject("b1").deepCopy()
            doc.addProperty("dmId", "p$i")
            doc.addProperty("updateTime", "2024-03-01T10:%02d:%02dZ".format(i / 60, i % 60))
            bayans.add("p$i", doc)
        }
        data.doc("_counters", "bayans-store").addProperty("count", 236)
        firestore(data.toString())
        firstRun()
        assertEquals(236, realm.where(Bayan::class.java).count())
    }

    @Test
    fun laterSyncTakesOnlyNewerDocumentsAndRemovesDeletedOnes() {
        close(firstRun())
        val data = sample()
        // The title changes but updateTime does not, and the old title remains after the sync.
        data.doc("bayans-store", "b1").addProperty("title", "Changed without a newer updateTime")
        val added = data.doc("bayans-store", "b4").deepCopy().apply {
            addProperty("dmId", "x7a0099"); addProperty("updateTime", "2099-01-01T00:00:00Z")
        }
        data.getAsJsonObject("bayans-store").add("b99", added)
        // Marked deleted with a newer updateTime, so the sync removes x7a0002.
        data.doc("bayans-store", "b2").apply { addProperty("deleted", true); addProperty("updateTime", "2098-12-31T00:00:00Z") }
        // The last page ends with a deleted bayan, and the page after it holds nothing else.
        data.doc("bayans-store", "b3").apply { addProperty("deleted", true); addProperty("updateTime", "2099-01-02T00:00:00Z") }
        data.doc("_counters", "bayans-store").addProperty("count", 101)
        // Speakers are compared by createTime, and speaker 3 is removed below.
        data.doc("speakers-store", "s3").apply { addProperty("deleted", true); addProperty("createTime", "2099-01-01T00:00:00Z") }
        firestore(data.toString())
        val before = SyncRecordStorage.getLastSyncTime(Bayan::class.java, realm, "")
        start(MainActivity::class.java)
        // A changed last sync time marks the end of the sync.
        waitFor { SyncRecordStorage.getLastSyncTime(Bayan::class.java, realm, "") != before }

        assertEquals("The meaning of prayer", realm.where(Bayan::class.java).equalTo("dmId", "x7a0001").findFirst()!!.title)
        assertEquals(1, realm.where(Bayan::class.java).equalTo("dmId", "x7a0099").count())
        assertEquals(0, realm.where(Bayan::class.java).equalTo("dmId", "x7a0002").count())
        assertEquals(0, realm.where(Bayan::class.java).equalTo("dmId", "x7a0003").count())
        assertNull(SpeakerStorage.getById(3, realm))
        assertEquals(4, realm.where(Category::class.java).count())
        // Speaker 2 now has 3 lectures, after the copy of b4 is added and the deleted bayans
        // removed.
        assertEquals(3, SpeakerStorage.getById(2, realm)!!.lectureCount)
    }

    @Test
    fun aFailingCategoryOrSpeakerSyncShowsItsDialogAndKeepsTheSyncTime() {
        later()
        // Invalid JSON makes the category sync fail first; no SyncRecord is written.
        firestore("{ not json")
        close(start(MainActivity::class.java).also {
            assertTrue(texts(dialog().view).contains("Failed loading bayan categories, please report and try again..."))
        })
        assertEquals(0, realm.where(SyncRecord::class.java).count())

        val data = sample()
        // A bare number among the speaker documents makes only the speaker sync fail, so only the
        // Category record is kept.
        data.getAsJsonObject("speakers-store").addProperty("broken", 5)
        firestore(data.toString())
        start(MainActivity::class.java)
        assertTrue(texts(dialog().view).contains("Failed loading speakers, please report and try again..."))
        assertEquals(listOf("Category"), realm.where(SyncRecord::class.java).findAll().map { it.syncType })
    }
}
