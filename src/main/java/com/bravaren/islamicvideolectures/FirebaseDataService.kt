/*
 * Copies categories, speakers and lecture records (Bayan) from Firestore collections into the
 * local Realm database. It fetches only documents newer than the last sync time stored for each
 * model. Each sync opens its own default Realm and reads that time through SyncRecordStorage. It
 * then removes records flagged deleted, stores the rest, sets the sync time to now on success,
 * closes the Realm and reports over MainThreadBus. Categories and speakers use Firestore callback
 * listeners, while the lecture sync is a suspend function that awaits each query and walks the
 * collection page by page, posting progress and dashboard redraw events.
 */
package com.bravaren.islamicvideolectures

import android.util.Log
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.bravaren.islamicvideolectures.db.CategoryStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.db.SyncRecordStorage
import com.bravaren.islamicvideolectures.events.EventRedrawDashboard
import com.bravaren.islamicvideolectures.events.SyncCategoriesDone
import com.bravaren.islamicvideolectures.events.SyncProgress
import com.bravaren.islamicvideolectures.events.SyncSpeakersDone
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Category
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import io.realm.Realm
import kotlinx.coroutines.tasks.await
import kotlin.math.ceil

object FirebaseDataService {

    /**
     * Returns before the query finishes, so the Realm opened here stays open and is closed by
     * whichever listener fires. Flagged deletions are applied one by one, each in its own
     * transaction. The remaining categories are collected and passed in one call to addCategories,
     * together with the dashboard speaker id.
     */
    internal fun syncCategories() {
        val realm = Realm.getDefaultInstance()

        val docTime = SyncRecordStorage.getLastSyncTime(Category::class.java, realm, "")

        Log.d("syncCategories", "last sync time $docTime")

        val database = Firebase.firestore

        val updatedCategoryList = ArrayList<Category>()
        database.collection("categories-store")
            .whereGreaterThan("createTime", docTime)
            .get()
            .addOnSuccessListener { result ->
                for (document in result) {
                    val category = document.toObject(Category::class.java)
                    if (category.deleted) {
                        realm.beginTransaction()
                        CategoryStorage.delete(category.id, realm)
                        realm.commitTransaction()
                    } else {
                        updatedCategoryList.add(category)
                    }
                }
                val speakerId = SpeakerStorage.getDashboardSpeakerId(realm)
                CategoryStorage.addCategories(updatedCategoryList, speakerId, realm)
                // The sync time becomes the moment of success, not the newest document's
                // createTime. A failure leaves it untouched, so the next call queries the same
                // range again.
                SyncRecordStorage.setLastSyncRecordToNow(Category::class.java, realm, "")
                realm.close()
                MainThreadBus.getInstance().post(SyncCategoriesDone(true))
            }
            .addOnFailureListener { exception ->
                Log.w("syncCategories", "Error getting documents: ", exception)
                realm.close()
                MainThreadBus.getInstance().post(SyncCategoriesDone(false))
            }
    }

    /**
     * Follows the same steps as syncCategories, except that addSpeakers receives no dashboard
     * speaker id.
     */
    fun syncSpeakers() {
        val realm = Realm.getDefaultInstance()

        val docTime = SyncRecordStorage.getLastSyncTime(Speaker::class.java, realm, "")

        Log.d("syncSpeakers", "last sync time $docTime")

        val database = Firebase.firestore

        val updatedSpeakersList = ArrayList<Speaker>()
        database.collection("speakers-store")
            .whereGreaterThan("createTime", docTime)
            .get()
            .addOnSuccessListener { result ->
                for (document in result) {
                    val speaker = document.toObject(Speaker::class.java)
                    if (speaker.deleted) {
                        realm.beginTransaction()
                        SpeakerStorage.delete(speaker.id, realm)
                        realm.commitTransaction()
                    } else {
                        updatedSpeakersList.add(speaker)
                    }
                }
                SpeakerStorage.addSpeakers(updatedSpeakersList, realm)
                SyncRecordStorage.setLastSyncRecordToNow(Speaker::class.java, realm, "")
                realm.close()
                MainThreadBus.getInstance().post(SyncSpeakersDone(true))
            }
            .addOnFailureListener { exception ->
                Log.w("syncSpeakers", "Error getting documents: ", exception)
                // The stored sync time is not changed here, so the next run retries from the same
                // point.
                MainThreadBus.getInstance().post(SyncSpeakersDone(false))
                realm.close()
            }
    }

    /**
     * Must run in a coroutine, because await suspends on each Firestore task. Any exception inside
     * the try, including an empty first query or a bad counter value, jumps to the outer catch.
     * The catch closes the Realm and skips the sync time update, but the final redraw event is
     * still posted.
     */
    internal suspend fun syncBayans() {
        Log.d("synBayans", "start")
        val realm = Realm.getDefaultInstance()

        val docTime = SyncRecordStorage.getLastSyncTime(Bayan::class.java, realm, "")

        val database = Firebase.firestore

        Log.d("synBayans", "last sync time $docTime")

        val pageSize = 100L
        try {
            val countDoc = database
                .collection("_counters")
                .document("bayans-store")
                .get().await()

            // The counter's "count" field is turned into text and parsed, so a missing or
            // non-numeric value throws NumberFormatException, which the catch below handles.
            val totalBayans = countDoc["count"].toString().toInt()
            Log.d("synBayans", "countDoc $totalBayans")
            // The count covers the whole collection, not only the changed records. For example,
            // 250 records give ceil(250 / 100.0) = 3 pages, and the loop stops sooner if a page
            // comes back empty.
            val totalPages = ceil(totalBayans / pageSize.toFloat())
            // 1st page fetching
            // If no document is newer than the last sync, last() throws and the catch below ends
            // the sync without moving the sync time.
            val bayans = database
                .collection("bayans-store")
                .orderBy("updateTime", Query.Direction.ASCENDING)
                .whereGreaterThan("updateTime", docTime)
                .limit(1) // limit 1 as 2nd page will start after this
                .get()
                .await()
            // This single oldest changed document is stored, or deleted by dmId, in its own
            // transaction. Its updateTime then becomes the cursor that the first loop page starts
            // after.
            val lastBayan = bayans.last().toObject(Bayan::class.java)
            realm.beginTransaction()
            if (lastBayan.deleted) {
                realm.where(Bayan::class.java)
                    .equalTo("dmId", lastBayan.dmId).findAll().deleteAllFromRealm()
            } else {
                realm.copyToRealmOrUpdate(lastBayan)
            }
            realm.commitTransaction()

            var lastUpdateTime = lastBayan.updateTime

            Log.d("synBayans", "starting loop")
            // next pages
            run breaking@ {
                breaking@ for (i in 1..totalPages.toInt()) {
                    // startAfter matches against the orderBy field, so the cursor must be an
                    // updateTime value.
                    val nextBayans = database
                        .collection("bayans-store")
                        .orderBy("updateTime", Query.Direction.ASCENDING)
                        .whereGreaterThan("updateTime", docTime)
                        .startAfter(lastUpdateTime)
                        .limit(pageSize)
                        .get()
                        .await()

                    val bayansList = ArrayList<Bayan>()
                    // The transaction opens before the deletions, so deletions, inserts and count
                    // updates for one page commit together.
                    realm.beginTransaction()
                    for (document in nextBayans) {
                        // A document that fails conversion is logged and skipped, so one bad
                        // record does not abort the whole page.
                        try {
                            val bayan = document.toObject(Bayan::class.java)
                            if (bayan.deleted) {
                                realm.where(Bayan::class.java)
                                    .equalTo("dmId", bayan.dmId).findAll().deleteAllFromRealm()
                                continue
                            }
                            bayansList.add(bayan)
                        } catch (ex: Exception) {
                            Log.e("synBayans", "Error in bayan ${document["dmId"]} conversion ${ex.message}")
                        }
                    }
                    // An empty page ends the loop. The transaction opened above is committed first
                    // so it is not left open, and the sync time below is still updated.
                    if (nextBayans.size() <= 0) {
                        Log.d("synBayans", "No docs, breaking loop at page $i")
                        realm.commitTransaction()
                        break@breaking
                    }
                    realm.copyToRealmOrUpdate(bayansList)
                    // The next page starts after this page's last document, deleted or not.
                    lastUpdateTime = nextBayans.last().getDate("updateTime")
                    // For example, page 2 of 250 records gives ceil(200 / 250 * 100) = 80. Because
                    // the value counts full page slots, page 3 gives 120.
                    val percentage =
                        ceil((i * pageSize).toFloat() / totalBayans * 100.0).toInt()
                    MainThreadBus.getInstance().post(SyncProgress(percentage))
                    Log.d("synBayans", "page $i docs ${bayansList.size}, % = $percentage")

                    // update counters and reload dashboard
                    SpeakerStorage.updateSpeakerLectureCount(realm)
                    // Speaker and category lecture counts are recomputed inside the page
                    // transaction. This way the redraw posted after the commit sees the new
                    // counts.
                    val speakerId = SpeakerStorage.getDashboardSpeakerId(realm)
                    CategoryStorage.updateCategoryLectureCount(realm, speakerId)

                    realm.commitTransaction()
                    MainThreadBus.getInstance().post(EventRedrawDashboard())
                }
            }

            // Reached only when no query threw, whether the loop used up every page or stopped at
            // an empty one.
            SyncRecordStorage.setLastSyncRecordToNow(Bayan::class.java, realm, "")
            realm.close()
        } catch (ex: Exception) {
            Log.e("synBayans", "Exception ${ex.message}")
            realm.close()
        }

        // Posted on success and on failure alike, so the dashboard is redrawn in both cases.
        MainThreadBus.getInstance().post(EventRedrawDashboard())
        Log.d("synBayans", "done syncing bayans")
    }
}
