/*
 * Drives the account tab and the playlist screen over the synced sample data. It checks playlist
 * counts, opens and removes a playlist, and checks the order and removal of bayans inside a
 * playlist.
 */
package com.bravaren.islamicvideolectures

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.fragments.BayansFragment
import com.bravaren.islamicvideolectures.models.Playlist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    @Test
    fun myAccountShowsWatchLaterAndPlaylistsOpensAndRemovesOne() {
        val main = firstRun()
        PlaylistStorage.addBayanToWatchlater("x7a0001", realm)
        // Playlist 2 is created directly with a name. Watch Later takes id 1, which the second
        // test opens by that id.
        realm.executeTransaction { it.createObject(Playlist::class.java, 2).name = "Talks" }
        PlaylistStorage.addBayanToPlaylist("x7a0002", 2, realm)
        PlaylistStorage.addBayanToPlaylist("x7a0003", 2, realm)
        // Page 3 of the pager is the account tab. Both idle and layout are needed before its rows
        // exist.
        main.findViewById<ViewPager>(R.id.container).currentItem = 3
        idle()
        layout(main)
        val account = main.mSectionsPagerAdapter.getItem(3).requireView()
        // Watch Later counts one, the single bayan added above.
        assertEquals(listOf("Watch Later", "1 videos"), texts(account.findViewById(R.id.watchLaterTextImg)))
        val playlists = account.findViewById<RealmRecyclerView>(R.id.playListRealmListView).recycleView
        assertEquals(listOf(listOf("Talks", "2 videos")), rows(playlists).map { texts(it) })

        rows(playlists)[0].performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(PlaylistActivity::class.java.name, opened.component!!.className)
        // Tapping a playlist row starts PlaylistActivity with the playlist's id as the
        // "playlist_id" extra.
        assertEquals(2, opened.getIntExtra("playlist_id", -1))

        rows(playlists)[0].performLongClick()
        assertEquals(true, texts(dialog().view).contains("Remove playlist"))
        // The negative button of the long-press dialog is the one that deletes the playlist.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        layout(main)
        assertNull(PlaylistStorage.getById(2, realm))
        // The same RecyclerView found earlier empties once the playlist is gone.
        assertEquals(0, rows(playlists).size)
    }

    @Test
    fun playlistScreenListsMostViewedFirstAndRemovesABayan() {
        // The main screen runs first only to sync the sample bayans. It is then closed, so the
        // playlist screen starts on its own.
        close(firstRun())
        listOf("x7a0001", "x7a0003", "x7a0004").forEach { PlaylistStorage.addBayanToWatchlater(it, realm) }
        val screen = start(PlaylistActivity::class.java, Intent(context, PlaylistActivity::class.java).putExtra("playlist_id", 1))
        assertEquals("Watch Later", screen.findViewById<TextView>(R.id.txtPlaylistName).text)
        val list = (screen.supportFragmentManager.findFragmentByTag("fragmentTag") as BayansFragment).mRecyclerView.recycleView
        // Rows run by views, most first, not by the order in which they were added to Watch Later.
        assertEquals(listOf("Namaz ki ahmiyat", "The meaning of prayer", "Returning to Allah"), rows(list).map { title(it) })

        rows(list)[1].findViewById<View>(R.id.imgMenu).performClick()
        // Option 0 of a bayan's menu inside a playlist removes it. Here the second row is x7a0001.
        pick(dialog(), 0)
        layout(screen)
        assertEquals(listOf("Namaz ki ahmiyat", "Returning to Allah"), rows(list).map { title(it) })
        // The remaining ids keep their insertion order.
        assertEquals(listOf("x7a0003", "x7a0004"), PlaylistStorage.getWatchLater(realm)!!.bayanDmIds.map { it.value })

        val unknown = start(PlaylistActivity::class.java, Intent(context, PlaylistActivity::class.java).putExtra("playlist_id", 99))
        // An unknown playlist id gives an empty list rather than a failure.
        assertEquals(0, (unknown.supportFragmentManager.findFragmentByTag("fragmentTag") as BayansFragment).mAdapter.itemCount)
    }
}
