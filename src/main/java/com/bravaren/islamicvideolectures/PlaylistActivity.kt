/*
 * Shows one playlist. It reads the id from the "playlist_id" extra, displays the playlist's name
 * and hosts a BayansFragment told to list that playlist. The activity stays registered on
 * MainThreadBus from onCreate to onDestroy. While registered, a BayanPopupEvent opens an options
 * dialog whose single action removes that bayan from the playlist and posts
 * EventUpdateRealmResults so listeners can refresh.
 */
package com.bravaren.islamicvideolectures

import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.squareup.otto.Subscribe
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.events.BayanPopupEvent
import com.bravaren.islamicvideolectures.events.EventUpdateRealmResults
import com.bravaren.islamicvideolectures.fragments.BayanFragmentViewType
import com.bravaren.islamicvideolectures.fragments.BayansFragment
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import io.realm.Realm

class PlaylistActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        // Registration is undone in onDestroy; without that the bus would keep delivering events
        // to a destroyed activity.
        MainThreadBus.getInstance().register(this)
        setContentView(R.layout.activity_playlist)

        txtPlaylistName = findViewById(R.id.txtPlaylistName)

        try {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } catch (e: Exception) {
        }

        // The Realm stays open only for the lookup. The name is read into the TextView before
        // close at the end of onCreate, because a managed object cannot be read after its Realm
        // closes.
        val realm = Realm.getDefaultInstance()
        val fragment = BayansFragment()
        // A missing extra falls back to id 1, the same default the popup handler uses.
        val playlistId = intent.getIntExtra("playlist_id", 1)

        val playlist = PlaylistStorage.getById(playlistId, realm)

        txtPlaylistName.text = playlist?.name
        val arguments = Bundle()
        arguments.putInt("playlist_id", playlistId)
        // The fragment reads these arguments to know which playlist to load and which list and
        // item layout to use.
        arguments.putString(BayanFragmentViewType.paramName(),
            BayanFragmentViewType.Playstlists.name
        )
        arguments.putString("itemViewType", "playlist")

        fragment.arguments = arguments
        supportFragmentManager.beginTransaction()
            .add(R.id.frameLayout, fragment, "fragmentTag")
            .disallowAddToBackStack()
            .commit()
        realm.close()
    }

    @Subscribe
    fun openBayanPopupEvent(bayanPopupEvent: BayanPopupEvent) {
        val options = listOf("Remove from list")
        val materialDialog =
            MaterialDialog(this).title(text = "Video Options").listItems(items = options) { _, index, _ ->
                if (index == 0) {
                    // A fresh Realm is opened for the removal and closed before the refresh event
                    // is posted.
                    val realm = Realm.getDefaultInstance()
                    PlaylistStorage.removeBayanFromPlaylist(
                        intent.getIntExtra("playlist_id", 1),
                        bayanPopupEvent.bayanDmId, realm
                    )

                    realm.close()
                    // Tells subscribers such as the list to re-query, so the removed bayan
                    // disappears.
                    MainThreadBus.getInstance().post(EventUpdateRealmResults())
                }
            }
        materialDialog.show()

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Returns to the parent activity declared for this one.
            NavUtils.navigateUpFromSameTask(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        MainThreadBus.getInstance().unregister(this)
        super.onDestroy()
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var txtPlaylistName: TextView

}
