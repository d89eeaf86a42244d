/*
 * A fragment that lists Bayan records from Realm in a RealmRecyclerView and picks the query from
 * the view type given in its arguments. onCreateView opens a Realm instance and builds the adapter
 * over a placeholder query. updateRealmResults then puts the mode's results into that adapter.
 * Between onResume and onPause the fragment is registered on MainThreadBus, where its subscribers
 * filter by title, restore the full results, re-read the view-toggle preference or just redraw.
 * The Realm instance stays open until the next onCreateView or onDestroy.
 */
package com.bravaren.islamicvideolectures.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView

import com.squareup.otto.Subscribe
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.BayansStorage
import com.bravaren.islamicvideolectures.db.CategoryStorage
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.EventDisableSearch
import com.bravaren.islamicvideolectures.events.EventSearchVideos
import com.bravaren.islamicvideolectures.events.EventUpdateRealmResults
import com.bravaren.islamicvideolectures.events.EventVideosLoaded
import com.bravaren.islamicvideolectures.events.EventViewToggleChanged
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.utils.MainThreadBus

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

class BayansFragment : Fragment() {
    internal lateinit var mAdapter: BayansRealmRecyclerViewAdapter
    /**
     * Set only when arguments exist; updateRealmResults reads it, so callers must pass arguments
     * before the view is created.
     */
    internal lateinit var fragmentViewType: BayanFragmentViewType
    internal var itemViewType: String
    internal lateinit var mRecyclerView: RealmRecyclerView
    /**
     * The full results for the current mode; search filters are built from it, and
     * disableSearchQuery puts it back.
     */
    internal lateinit var bayanRealmResults: RealmResults<Bayan>
    internal var realm: Realm? = null

    /**
     * Turned on by the VideoPlay, Category and Speaker branches and never set back to false, so
     * once on it stays on for this instance.
     */
    private var shuffleResults = false
    /**
     * -1 by default; the VideoPlay branch sets it to 10.
     */
    private var limitBayan = -1

    @Subscribe
    fun searchQuery(videos: EventSearchVideos) {
        // The base results are left alone, so the search can be undone; for example, the query
        // "fast" matches a title "Fasting Rules".
        mAdapter.updateRealmResults(bayanRealmResults.where().contains("title", videos.query, Case.INSENSITIVE).findAll())
        mAdapter.notifyDataSetChanged()
    }

    @Subscribe
    fun disableSearchQuery(eventDisableSearch: EventDisableSearch) {
        mAdapter.updateRealmResults(bayanRealmResults)
        mAdapter.notifyDataSetChanged()
    }


    /**
     * Keeps the "video" default when the fragment has no arguments.
     */
    init {
        itemViewType = "video"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        if (arguments != null) {
            // Falls back to Home when the key is absent; valueOf throws if the stored string is
            // not an enum constant name.
            fragmentViewType = BayanFragmentViewType.valueOf(requireArguments().getString(BayanFragmentViewType.paramName(), BayanFragmentViewType.Home.toString()))
            itemViewType = requireArguments().getString("itemViewType", "video")
        }

        // A recreated view first closes the instance the previous view opened.
        realm?.close()
        realm = Realm.getDefaultInstance()
        // A placeholder query that lets the adapter be built before the mode's query exists;
        // updateRealmResults replaces it.
        bayanRealmResults = realm!!.where(Bayan::class.java).equalTo("dmId", "").findAll()

        val context = requireContext()
        mAdapter = BayansRealmRecyclerViewAdapter(
                context,
                bayanRealmResults,
                R.layout.video_playlist_item,
                true,
                false,
                "dmId"
        )

        // Not attached to the container here; the fragment manager attaches the returned view.
        mRecyclerView = LayoutInflater.from(context).inflate(R.layout.realm_list, container, false) as RealmRecyclerView

        mRecyclerView.setAdapter(mAdapter)

        // Must come after the adapter exists, because the branches call setPlayListId and
        // setNoDropDowns on it.
        updateRealmResults()

        val viewToggleString: String? = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("viewToggle", "stream")

        // "stream" picks the playlist item layout and "list" the video one; any other value leaves
        // the adapter's item type as it was.
        if (viewToggleString.equals("stream", ignoreCase = true)) {
            mAdapter.setItemViewType("playlist")
        } else if (viewToggleString.equals("list", ignoreCase = true)) {
            mAdapter.setItemViewType("video")
        }

        // Runs after updateRealmResults, so the shuffle and limit values set by the mode's branch
        // reach the adapter.
        mAdapter.shuffleResults(shuffleResults)
        mAdapter.setLimitBayans(limitBayan)

        return mRecyclerView
    }

    private fun updateRealmResults() {
        if (fragmentViewType == BayanFragmentViewType.Playstlists) {
            // Defaults to id 1 when the argument is missing.
            val playListId = requireArguments().getInt("playlist_id", 1)
            mAdapter.setPlayListId(playListId)

            val playlist = PlaylistStorage.getById(playListId, realm!!)
            val bayanCount: Int = playlist?.bayanDmIds?.size ?: 0

            // A missing playlist, or one with no bayan ids, uses the fallback query instead of bayansRealmResults.
            bayanRealmResults = if (bayanCount > 0) {
                playlist!!.bayansRealmResults(realm!!)
            } else {
                realm!!.where(Bayan::class.java).equalTo("dmId", "").findAll()
            }
        } else if (fragmentViewType == BayanFragmentViewType.VideoPlay) {
            requireArguments().getString("bayan_id", "")
            shuffleResults = true
            mAdapter.setNoDropDowns(true)
            bayanRealmResults = LanguageStorage
                .applyLanguagesFilter(BayansStorage.getAll(realm!!), realm!!) as RealmResults<Bayan>
            // This value reaches the adapter only through onCreateView, after this call returns.
            limitBayan = 10
        } else if (fragmentViewType == BayanFragmentViewType.Trending) {
            bayanRealmResults = LanguageStorage
                .applyLanguagesFilter(BayansStorage.getTrending(realm!!), realm!!) as RealmResults<Bayan>
        } else if (fragmentViewType == BayanFragmentViewType.Category) {
            // Defaults to -1 when the argument is missing.
            val categoryId = requireArguments().getInt("categoryId", -1)
            bayanRealmResults = LanguageStorage
                .applyLanguagesFilter(CategoryStorage.getBayans(categoryId, realm!!), realm!!) as RealmResults<Bayan>

            // Narrow to the speaker picked on the dashboard, if any
            val dashboardSpeakerId = SpeakerStorage.getDashboardSpeakerId(realm!!)
            // -1 means no speaker is chosen; with id 7, only bayans whose speakerId is 7 are kept.
            if (dashboardSpeakerId != -1)
                bayanRealmResults = bayanRealmResults.where().equalTo("speakerId", dashboardSpeakerId).findAll()

            shuffleResults = true
        } else if (fragmentViewType == BayanFragmentViewType.Speaker) {
            val speakerId = requireArguments().getInt("speakerId", -1)
            bayanRealmResults = LanguageStorage
                .applyLanguagesFilter(SpeakerStorage.getBayans(speakerId, realm!!), realm!!) as RealmResults<Bayan>

            shuffleResults = true
        } else {
            bayanRealmResults = LanguageStorage
                .applyLanguagesFilter(BayansStorage.getAll(realm!!), realm!!) as RealmResults<Bayan>
        }

        mAdapter.shuffleResults(shuffleResults)
        mAdapter.updateRealmResults(bayanRealmResults)
    }

    @Subscribe
    fun viewToggleChanged(eventViewToggleChanged: EventViewToggleChanged) {
        // context is non-null here because the fragment receives events only between onResume and
        // onPause.
        val viewToggleString: String? = PreferenceManager.getDefaultSharedPreferences(
                context
        ).getString("viewToggle", "stream")

        if (viewToggleString.equals("stream", ignoreCase = true)) {
            mAdapter.setItemViewType("playlist")
        } else if (viewToggleString.equals("list", ignoreCase = true)) {
            mAdapter.setItemViewType("video")
        }

        // Setting the adapter again and reloading the results binds the items anew with the item
        // type just chosen.
        mRecyclerView.setAdapter(mAdapter)
        updateRealmResults()
    }

    @Subscribe
    fun updateRealmResults(eventUpdateRealmResults: EventUpdateRealmResults) {
        updateRealmResults()
    }

    @Subscribe()
    fun videosLoaded(eventVideosLoaded: EventVideosLoaded) {
        // Redraws the current results without running the query again.
        mAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Events are delivered only while resumed; anything posted while paused is missed, so the
        // next line runs the query again.
        MainThreadBus.getInstance().register(this)
        updateRealmResults()
        mAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        MainThreadBus.getInstance().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance that the last onCreateView opened.
        if (realm != null) {
            realm!!.close()
        }
    }
}
