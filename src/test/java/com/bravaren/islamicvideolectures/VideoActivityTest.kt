/*
 * Opens VideoActivity for a bayan id and checks the embed address its web view loads, the related
 * list, the watch-later, add-to-list and share menu items, and that closing pauses the player.
 * Also checks that the related list honours the language filter, that offline play offers retry,
 * watch later and cancel, and that an unknown id closes the activity.
 */
package com.bravaren.islamicvideolectures

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.fragments.BayansFragment
import com.bravaren.islamicvideolectures.models.Language
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VideoActivityTest : AppTest() {
    private fun play(id: String) = start(VideoActivity::class.java, Intent(context, VideoActivity::class.java).putExtra("bayan_id", id))

    private fun watchLater() = PlaylistStorage.getWatchLater(realm)!!.bayanDmIds.map { it.value }

    @Test
    fun playsTheBayanWithTenRelatedAndItsMenu() {
        val main = firstRun()
        val video = play("x7a0001")
        assertEquals("The meaning of prayer", video.title)
        // The embed address is built from the dmId with autoplay on.
        assertEquals("https://www.dailymotion.com/embed/video/x7a0001?autoplay=1", shadowOf(video.mDMWebView).lastLoadedUrl)
        val related = video.supportFragmentManager.findFragmentByTag("fragmentTag") as BayansFragment
        assertEquals(10, related.mAdapter.itemCount)

        shadowOf(video).clickMenuItem(R.id.action_watch_later)
        assertEquals(listOf("x7a0001"), watchLater())
        shadowOf(video).clickMenuItem(R.id.action_add_to_list)
        assertTrue(texts(dialog().view).contains("Select Playlist"))
        shadowOf(video).clickMenuItem(R.id.action_share)
        // The share goes through a chooser, so the shared text sits in the wrapped EXTRA_INTENT.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://videolectures.example/x7a0001", share.getStringExtra(Intent.EXTRA_TEXT))
        close(video)
        assertTrue(shadowOf(video.mDMWebView).wasOnPauseCalled())

        realm.executeTransaction { r -> r.where(Language::class.java).findAll().forEach { it.isOn = false } }
        val unfiltered = play("x7a0002").supportFragmentManager.findFragmentByTag("fragmentTag") as BayansFragment
        // With every language off, the related list is empty.
        assertEquals(0, unfiltered.mAdapter.itemCount)
    }

    @Test
    fun offlineOffersRetryWatchLaterAndCancelAndAnUnknownIdCloses() {
        close(firstRun())
        // No active network makes the activity treat itself as offline.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val video = play("x7a0003")
        val offline = dialog()
        assertTrue(texts(offline.view).containsAll(listOf("No Internet", "Retry", "Watch Later", "Cancel")))
        offline.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        // Retry while still offline shows a fresh dialog rather than the same one.
        assertTrue(dialog() !== offline && texts(dialog().view).contains("No Internet"))
        // The negative button adds the bayan to watch later and finishes the activity.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(listOf("x7a0003"), watchLater())
        assertTrue(video.isFinishing)

        assertTrue(play("unknown").isFinishing)
    }
}
