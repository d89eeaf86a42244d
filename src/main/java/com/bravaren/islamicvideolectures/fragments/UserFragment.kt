/*
 * Lists the stored playlists in a Realm-backed list, fills a separate watch-later row, and opens
 * PlaylistActivity for whichever playlist is tapped. A Realm instance is opened in onCreate, used
 * by onViewCreated and by the nested adapter, and closed in onDestroy. onCreateView only inflates
 * the layout and finds the two views that onViewCreated later fills. Long-pressing a playlist
 * offers to remove it through a dialog.
 */
package com.bravaren.islamicvideolectures.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bravaren.islamicvideolectures.PlaylistActivity
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.events.EventSnackbar
import com.bravaren.islamicvideolectures.models.Playlist
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.SpacesItemDecoration

import io.realm.Realm
import io.realm.RealmBasedRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.RealmViewHolder

import kotterknife.bindView

class UserFragment : Fragment() {

    lateinit var realm: Realm
    private var playlistRecyclerViewAdapter: PlaylistRecyclerViewAdapter? = null
    private lateinit var realmRecyclerView:  RealmRecyclerView
    private lateinit var watchLaterTextImgView: View
    private lateinit var playlistWatchLater:Playlist

    private val sp20 = SpacesItemDecoration(20)
    private val sp2 = SpacesItemDecoration(2)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_user, container, false)

        realmRecyclerView = view.findViewById(R.id.playListRealmListView)
        watchLaterTextImgView = view.findViewById(R.id.watchLaterTextImg)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val playLists = PlaylistStorage.getAll(realm)
        playlistRecyclerViewAdapter =
            PlaylistRecyclerViewAdapter(requireContext(), realm, playLists, true, false, "id")
        realmRecyclerView.setAdapter(playlistRecyclerViewAdapter)
        realmRecyclerView.addItemDecoration(sp20)

        // With no stored watch-later playlist the method returns here, so the row keeps its layout
        // text and gets no click listener and no icon. The playlist list above is already set up
        // either way.
        playlistWatchLater = PlaylistStorage.getWatchLater(realm) ?: return
        // A watch-later playlist holding three ids shows "3 videos".
        watchLaterTextImgView.findViewById<TextView>(R.id.txtPlaylistVidCount).text =
            "${playlistWatchLater.bayanDmIds.size} videos"

        watchLaterTextImgView.findViewById<TextView>(R.id.txtPlaylistName).text =
            playlistWatchLater.name

        // The lambda reads playlistWatchLater when the row is tapped, not when the listener is
        // registered.
        watchLaterTextImgView.setOnClickListener {
            showPlaylistVideos(playlistWatchLater.id)
        }

        watchLaterTextImgView.findViewById<ImageView>(R.id.imgPlaylistIcon).setImageDrawable(
            ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_recent_history)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the open in onCreate. The adapter shares this instance, so nothing may
        // use it after this point.
        realm.close()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before onViewCreated, which reads the lateinit realm. The fragment
        // lifecycle calls onCreate first.
        realm= Realm.getDefaultInstance()
    }

    /**
     * The adapter is an inner class so its click handlers can call the fragment's
     * showPlaylistVideos. The realm passed in is the fragment's own instance and is used for
     * removals.
     */
    inner class PlaylistRecyclerViewAdapter(
        mContext: Context, internal
        var realm: Realm, realmResults: RealmResults<Playlist>, automaticUpdate: Boolean
        , animateIdType: Boolean, animateExtraColumnName: String
    ) : RealmBasedRecyclerViewAdapter<Playlist,
            PlaylistRecyclerViewAdapter.ViewHolder>(
        mContext, realmResults, automaticUpdate, animateIdType,
        animateExtraColumnName
    ) {
        override fun onCreateRealmViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(
                R.layout.image_text_layout, viewGroup, false
            )
            return ViewHolder(view)
        }

        override fun onBindRealmViewHolder(holder: ViewHolder, position: Int) {
            val playlist = realmResults[position]
            holder.mTextVidCount.text = "${playlist?.bayanDmIds?.size} videos"
            holder.mTxtPlaylistName.text = playlist?.name

            holder.itemView.setOnClickListener {
                showPlaylistVideos(playlist!!.id)
            }

            holder.itemView.setOnLongClickListener {

                // The removal sits on the negative button labelled Remove, while the positive
                // button only closes the dialog. After a removal the list is redrawn, then an
                // EventSnackbar is posted.
                MaterialDialog(context).show {
                    title(text = "Remove playlist")
                    message(text = "All videos in playlist will be deleted.")
                    negativeButton(text = "Remove"){
                        PlaylistStorage.removePlaylist(playlist!!.id, realm)
                        notifyDataSetChanged()
                        MainThreadBus.getInstance().post(EventSnackbar("Removed playlist"))
                    }
                    positiveButton(text = "Cancel")
                }

                // Returning true marks the long press as handled, so the click listener does not
                // also fire.
                return@setOnLongClickListener true            }
        }


        inner class ViewHolder(itemView: View) : RealmViewHolder(itemView) {
            internal val mTextVidCount by bindView<TextView>(R.id.txtPlaylistVidCount)
            internal val mTxtPlaylistName by bindView<TextView>(R.id.txtPlaylistName)
            internal val mImgPlaylistIcon by bindView<ImageView>(R.id.imgPlaylistIcon)
        }
    }

    private fun showPlaylistVideos(playlistId: Int) {
        val intent = Intent(
            activity as Context,
            PlaylistActivity::class.java)
        // The id travels under the playlist_id key. Casting activity to Context needs the fragment
        // to be attached when this runs.
        intent.putExtra("playlist_id", playlistId)
        startActivity(intent)
    }
}
