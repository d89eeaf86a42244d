/*
 * Shows the speakers that pass the language filter in a Realm-backed recycler, either as a
 * two-column grid ("stream") or as a single-column list ("list"), chosen by the "viewToggle"
 * preference. One Realm instance, opened when the view is created and closed in onDestroy, backs
 * both adapters and the filter query, so both adapters always receive the same results object.
 * Events from MainThreadBus are received only between onResume and onPause: a language change
 * rebuilds the query, and a view toggle swaps the layout manager, spacing and adapter.
 */
package com.bravaren.islamicvideolectures.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView

import com.squareup.otto.Subscribe
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.EventUpdatedLanguages
import com.bravaren.islamicvideolectures.events.EventViewToggleChanged
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.SpacesItemDecoration

import io.realm.Realm
import io.realm.RealmResults

class DashboardSpeakerFragment : Fragment() {
    internal lateinit var mDashboardListRecycleViewAdapter: SpeakerListRealmRecyclerViewAdapter
    private lateinit var mDashboardRecycleViewAdapter: SpeakerRealmRecyclerViewAdapter
    private lateinit var mRecyclerView: RealmRecyclerView
    internal var realm: Realm? = null
    private var viewToggle: String? = null
    private lateinit var glm: GridLayoutManager
    private lateinit var dashboardSpeakerItems: RealmResults<Speaker>
    /**
     * Kept as single instances so removeItemDecoration can find the exact decoration added on an
     * earlier switch; a new instance each time would never be removed and the spacing would pile
     * up.
     */
    private val sp20 = SpacesItemDecoration(20)
    private val sp2 = SpacesItemDecoration(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opened here and closed in onDestroy; both adapters and the language lookups use this
        // instance. A recreated view first closes the instance the previous view opened.
        realm?.close()
        realm = Realm.getDefaultInstance()

        mRecyclerView = view.findViewById(R.id.realm_dashboarad)
        view.findViewById<View>(R.id.imgButtonSpeakerListFilter).visibility = View.GONE

        // The cast throws ClassCastException if the filter returns any other kind of result.
        dashboardSpeakerItems = LanguageStorage.applyLanguagesFilter(SpeakerStorage.getAll(realm!!), realm!!) as RealmResults<Speaker>
        // By the list adapter's parameter names, the arguments set automaticUpdate to true,
        // animateIdType to false and animateExtraColumnName to "id".
        mDashboardRecycleViewAdapter = SpeakerRealmRecyclerViewAdapter(requireContext(), realm!!, dashboardSpeakerItems, true, false, "id")
        mDashboardListRecycleViewAdapter = SpeakerListRealmRecyclerViewAdapter(requireContext(), realm!!, dashboardSpeakerItems, true, false, "id")

        // Two columns, so a span of 2 fills a whole row and a span of 1 takes half of it.
        glm = GridLayoutManager(context, 2)
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int { //returns 2 for view type 1, otherwise 1
                val viewType = mDashboardListRecycleViewAdapter.getItemViewType(position)
                return if (viewType == 0)
                    1
                else if (viewType == 1)
                    2
                else
                    1
            }
        }

        // A null stored value returns here, leaving the recycler with no layout manager or
        // adapter; the default "stream" applies only when the key is absent.
        viewToggle = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("viewToggle", "stream") ?: return

        // The match ignores case, so "List" also selects the list layout. A value matching neither
        // mode leaves the recycler as it was.
        if (viewToggle?.equals("stream", true)!!) {
            mRecyclerView.recycleView.layoutManager = glm
            // The other mode's spacing is removed first so that only one decoration applies after
            // a switch.
            mRecyclerView.removeItemDecoration(sp2)
            mRecyclerView.addItemDecoration(sp20)
            mRecyclerView.adapter = mDashboardRecycleViewAdapter
        } else if (viewToggle?.equals("list", true)!!) {
            mRecyclerView.recycleView.layoutManager = LinearLayoutManager(context)
            mRecyclerView.removeItemDecoration(sp20)
            mRecyclerView.addItemDecoration(sp2)
            mRecyclerView.adapter = mDashboardListRecycleViewAdapter
        }
    }

    @Subscribe
    fun languagesSelectionChanged(eventUpdatedLanguages: EventUpdatedLanguages) {
        dashboardSpeakerItems = LanguageStorage.applyLanguagesFilter(SpeakerStorage.getAll(realm!!), realm!!) as RealmResults<Speaker>
        mDashboardListRecycleViewAdapter.updateRealmResults(dashboardSpeakerItems)
        mDashboardRecycleViewAdapter.updateRealmResults(dashboardSpeakerItems)
        // notifyDataSetChanged is called only on the list adapter; the grid adapter relies on
        // updateRealmResults alone.
        mDashboardListRecycleViewAdapter.notifyDataSetChanged()
    }

    @Subscribe
    fun viewToggleChanged(eventViewToggleChanged: EventViewToggleChanged) {
        // Re-reads the preference instead of taking the mode from the event, so whatever was saved
        // last wins.
        viewToggle = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("viewToggle", "stream")

        if (viewToggle?.equals("stream", true)!!) {
            mRecyclerView.recycleView.layoutManager = glm
            mRecyclerView.removeItemDecoration(sp2)
            mRecyclerView.addItemDecoration(sp20)
            mRecyclerView.adapter = mDashboardRecycleViewAdapter
        } else if (viewToggle?.equals("list", true)!!) {
            mRecyclerView.recycleView.layoutManager = LinearLayoutManager(context)
            mRecyclerView.removeItemDecoration(sp20)
            mRecyclerView.addItemDecoration(sp2)
            mRecyclerView.adapter = mDashboardListRecycleViewAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so events posted while this fragment is paused do not
        // reach it; paired with unregister in onPause.
        MainThreadBus.getInstance().register(this)

        // The filtered query is rebuilt on every resume so a language selection changed elsewhere
        // takes effect. Both adapters receive the new results.
        dashboardSpeakerItems = LanguageStorage.applyLanguagesFilter(SpeakerStorage.getAll(realm!!), realm!!) as RealmResults<Speaker>
        mDashboardListRecycleViewAdapter.updateRealmResults(dashboardSpeakerItems)
        mDashboardRecycleViewAdapter.updateRealmResults(dashboardSpeakerItems)
        mDashboardListRecycleViewAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        MainThreadBus.getInstance().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both adapters hold results from this instance, so they cannot be bound after this runs.
        if (realm != null) realm!!.close()
    }
}
