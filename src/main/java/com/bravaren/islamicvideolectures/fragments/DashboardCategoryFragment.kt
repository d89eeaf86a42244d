/*
 * Shows the dashboard's Realm categories in one RecyclerView that switches between a two-column
 * grid adapter and a one-column list adapter. The "viewToggle" preference picks the mode when the
 * view is created and again when an EventViewToggleChanged arrives. Above the categories sits a
 * horizontal strip of speaker circles: the language-filtered speakers plus a leading "All" entry.
 * Tapping a circle stores that speaker id, recounts category lectures in a transaction and
 * refreshes both adapters. The fragment owns one Realm instance, used by the adapters and every
 * storage call, and listens on MainThreadBus only between onResume and onPause.
 */
package com.bravaren.islamicvideolectures.fragments

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView

import com.squareup.otto.Subscribe
import com.squareup.picasso.Picasso
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.CategoryStorage
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.SettingStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.EventUpdatedLanguages
import com.bravaren.islamicvideolectures.events.EventViewToggleChanged
import com.bravaren.islamicvideolectures.events.SyncSpeakersDone
import com.bravaren.islamicvideolectures.models.Category
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.ExpandCollapseAnimation
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.SpacesItemDecoration
import com.bravaren.islamicvideolectures.utils.TextDrawable

import de.hdodenhof.circleimageview.CircleImageView

import io.realm.Realm
import io.realm.RealmResults

class DashboardCategoryFragment : Fragment() {
    /**
     * Opened in onViewCreated and closed in onDestroy. A recreated view closes the old instance
     * before opening a new one, so only one stays open per fragment.
     */
    internal lateinit var realm : Realm
    internal lateinit var mDashboardRecycleViewAdapter: CategoryRealmRecyclerViewAdapter
    private lateinit var mRecyclerView : RealmRecyclerView
    private lateinit var mDashboardListRecycleViewAdapter: CategoryListRealmRecyclerViewAdapter
    private lateinit var dashboardCategoryItems : RealmResults<Category>
    /**
     * The decorations are kept as fields because removeItemDecoration only removes the same object
     * that was added. Fresh instances would leave the old spacing in place and stack a new one on
     * top. The grid uses 20 and the list uses 2.
     */
    private val sp20 = SpacesItemDecoration(20)
    private val sp2 = SpacesItemDecoration(2)
    private lateinit var viewToggle : String
    /**
     * Kept as a field so switching back to stream mode reuses this manager and its span lookup.
     */
    private lateinit var glm : GridLayoutManager

    private lateinit var imgButtonSpeakerListFilter: ImageButton
    private lateinit var linearLayoutSpeakersHorizontalList: LinearLayout
    private lateinit var containerLinearLayoutSpeakers : HorizontalScrollView

    override fun  onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A recreated view first closes the instance the previous view opened.
        if (this::realm.isInitialized) realm.close()
        realm = Realm.getDefaultInstance()

        imgButtonSpeakerListFilter = view.findViewById(R.id.imgButtonSpeakerListFilter)
        linearLayoutSpeakersHorizontalList = view.findViewById(R.id.linearLayoutSpeakersHorizontalList)
        containerLinearLayoutSpeakers = view.findViewById(R.id.container_linearLayout_speakers)

        mRecyclerView = view.findViewById(R.id.realm_dashboarad)

        // A single live result set backs both adapters, so either mode shows the same rows.
        // notifyDataSetChanged on both keeps whichever is attached current.
        dashboardCategoryItems = realm.where(Category::class.java).findAll()
        mDashboardRecycleViewAdapter =
                CategoryRealmRecyclerViewAdapter(requireContext(), realm, dashboardCategoryItems, true, false, "id")
        mDashboardListRecycleViewAdapter =
                CategoryListRealmRecyclerViewAdapter(requireContext(), realm, dashboardCategoryItems, true, false, "id")

        glm = GridLayoutManager(context, 2)
        // An item whose view type is 1 fills both columns; every other item takes one. Two
        // ordinary items therefore share a row.
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (mDashboardRecycleViewAdapter.getItemViewType(position)) {
                    1 ->  2

                    else -> 1
                }
            }
        }

        // The default "stream" applies when the key is missing, so the non-null assertion holds
        // then. A stored value that is neither "stream" nor "list" matches no branch, and no
        // manager or adapter is set here.
        viewToggle = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("viewToggle", "stream")!!
        if (viewToggle.equals("stream", true)) {
            mRecyclerView.recycleView.layoutManager = glm

            // Removing the other spacing first keeps the two decorations from adding up. Removing
            // one that was never added has no effect.
            mRecyclerView.removeItemDecoration(sp2)
            mRecyclerView.addItemDecoration(sp20)

            mRecyclerView.adapter = mDashboardRecycleViewAdapter
        } else {
            if (viewToggle.equals("list", true)) {
                mRecyclerView.recycleView.layoutManager = LinearLayoutManager(context)

                mRecyclerView.removeItemDecoration(sp20)
                mRecyclerView.addItemDecoration(sp2)

                mRecyclerView.adapter = mDashboardListRecycleViewAdapter
            }
        }

        //speaker list filter start here
        val filterLevel = SettingStorage.getIntSetting("speaker_filter", realm)
        // animateViewHideShow writes both keys together: 1 when collapsing, -1 when expanding. A
        // stored 1 therefore starts the strip hidden with the down arrow.
        val openState = SettingStorage.getIntSetting("speaker_filter_open_state", realm)
        if(filterLevel != -1 ) {
            imgButtonSpeakerListFilter.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_down_black_24dp))
        }

        if(openState == 1){
            containerLinearLayoutSpeakers.visibility = View.GONE
        }

        // Each tap flips the strip between shown and hidden and persists the new state.
        imgButtonSpeakerListFilter.setOnClickListener{animateViewHideShow(containerLinearLayoutSpeakers)}
        setSpeakersFilterView()
        //speaker list filter ends here
    }

    private fun setSpeakersFilterView(){
        val currentFilterSpeakerId = SpeakerStorage.getDashboardSpeakerId(realm)
        val speakersFromDb = SpeakerStorage.getAll(realm)
        // copyFromRealm returns a detached, mutable list. addSpeakers can then insert its "All"
        // entry without writing to the database.
        val speakers = LanguageStorage.applyLanguagesFilter(speakersFromDb, realm) as RealmResults<Speaker>
        addSpeakers(
            linearLayoutSpeakersHorizontalList,
            realm.copyFromRealm(speakers),
            currentFilterSpeakerId
        )
    }

    private fun addSpeakers(
        container: LinearLayout,
        speakerList: MutableList<Speaker>,
        currentFilterSpeakerId: Int
    ) {
        // Clearing first lets a rebuild after SyncSpeakersDone replace the circles instead of
        // appending duplicates.
        container.removeAllViews()
        if (activity == null) {
            return
        }

        val inflater = requireActivity().layoutInflater

        // The synthetic "All" entry has id -1. Selecting it stores -1 as the dashboard speaker,
        // which is also the value it matches when highlighted.
        speakerList.add(0, Speaker(-1, "All", -1, null))

        for (s in speakerList) {
            val circleImage =
                inflater.inflate(R.layout.circle_image_with_label, null) as LinearLayout
            val textView = circleImage.findViewById<TextView>(R.id.circleImageLabel)
            textView.text = s.name
            val image = circleImage.findViewById<CircleImageView>(R.id.circleImage)
            container.addView(circleImage)

            // check if this is selected speakerFilter
            if (currentFilterSpeakerId == s.id) {
                image.setBorderColor(
                    ContextCompat.getColor(
                        this.requireContext(),
                        R.color.colorAccent
                    )
                )
                // Scrolls the strip so the selected speaker starts centred on screen.
                focusOnView(
                    this.containerLinearLayoutSpeakers,
                    circleImage
                )

            } else {
                image.setBorderColor(Color.GRAY)
            }

            // set circle image to speaker image
            if (s.id != -1) {
                // Real speakers load remotely, cropped to 100x100, with a text placeholder. The id
                // -1 "All" entry uses the launcher icon instead.
                Picasso.get().load(s.imageUrl)
                    .resize(100, 100)
                    .centerCrop()
                    .placeholder(TextDrawable("Loading..."))
                    .into(image)
            } else {
                val bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                image.setImageBitmap(bm)
            }

            // toggle click behavior for speakers
            circleImage.setOnClickListener {
                // The order matters: store the id, recount lectures inside one write transaction,
                // then notify both adapters so the grid or list shows the new counts.
                SpeakerStorage.setDashboardSpeakerId(s.id, realm)
                realm.beginTransaction()
                CategoryStorage.updateCategoryLectureCount(realm, s.id)
                realm.commitTransaction()
                mDashboardListRecycleViewAdapter.notifyDataSetChanged()
                mDashboardRecycleViewAdapter.notifyDataSetChanged()

                //traverse the elements in the list and set the border color of each
                //i.e border is GRAY for unselected and accent color for selected element
                val totalElements = container.childCount
                // do-while runs its body at least once, so this check keeps an empty container
                // from calling getChildAt(0).
                if (totalElements > 0) {
                    var index = 0
                    do {
                        val otherCircleImage =
                            container.getChildAt(index)
                        val otherImage =
                            otherCircleImage.findViewById<CircleImageView>(R.id.circleImage)
                        // Every circle is reset to gray, including the tapped one. The accent
                        // border is then applied to the tapped circle only.
                        otherImage.setBorderColor(Color.GRAY)
                        index++
                    } while (index < totalElements)
                }

                //set stroke color for image
                image.setBorderColor(
                    ContextCompat.getColor(
                        this.requireContext(),
                        R.color.colorAccent
                    )
                )
                focusOnView(
                    this.containerLinearLayoutSpeakers,
                    circleImage
                )

            }
        }

    }

    private fun focusOnView(scroll : HorizontalScrollView, child: View) {
        // Posting defers the scroll until layout has given the child its left and right. Example:
        // left 300, right 400, strip width 200 gives (300+400-200)/2 = 250. The 200-wide viewport
        // then spans 250 to 450, centred on the child's middle at 350.
        Handler().post { scroll.smoothScrollTo((child.left + child.right - scroll.width) / 2, 0) }
    }

    private fun animateViewHideShow(v: View) {
        // Clearing any running animation lets a quick second tap start a fresh animation from the
        // current state.
        v.clearAnimation()
        v.animation = null

        // A visible strip gets mode 1 and a hidden one mode 0. The arrow icon and both settings
        // switch in the same step, so onViewCreated restores a matching state.
        if (v.visibility == View.VISIBLE) {
            v.startAnimation(ExpandCollapseAnimation(v, 1))
            imgButtonSpeakerListFilter.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_down_black_24dp))
            SettingStorage.setSetting("speaker_filter", 1, realm)
            SettingStorage.setSetting("speaker_filter_open_state", 1, realm)
        } else {
            v.startAnimation(ExpandCollapseAnimation(v, 0))
            imgButtonSpeakerListFilter.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_up_black_24dp))
            SettingStorage.setSetting("speaker_filter", -1, realm)
            SettingStorage.setSetting("speaker_filter_open_state", -1, realm)
        }
    }

    override fun onResume() {
        super.onResume()
        // Events reach the subscribers only while the fragment is resumed. The refresh picks up
        // changes made while it was paused.
        MainThreadBus.getInstance().register(this)
        mDashboardRecycleViewAdapter.notifyDataSetChanged()
        mDashboardListRecycleViewAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        MainThreadBus.getInstance().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed in onDestroy, not onDestroyView, because the adapters built on this instance live
        // as long as the fragment.
        realm.close()
    }

    @Subscribe
    fun speakersSyncDone(event : SyncSpeakersDone){
        // Rebuilds the whole strip from the database once newly synced speakers are stored.
        setSpeakersFilterView()
    }

    @Subscribe
    fun languagesSelectionChanged(event: EventUpdatedLanguages){
        // Both adapters refresh so whichever is attached redraws under the new language selection.
        mDashboardRecycleViewAdapter.notifyDataSetChanged()
        mDashboardListRecycleViewAdapter.notifyDataSetChanged()
    }

    @Subscribe
    fun viewToggleChanged(event: EventViewToggleChanged){
        // Repeats the mode setup from onViewCreated on the same fields, so both places must change
        // together.
        viewToggle = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("viewToggle", "stream")!!
        if (viewToggle.equals("stream", true)) {
            mRecyclerView.recycleView.layoutManager = glm

            mRecyclerView.removeItemDecoration(sp2)
            mRecyclerView.addItemDecoration(sp20)

            mRecyclerView.adapter = mDashboardRecycleViewAdapter
        } else {
            if (viewToggle.equals("list", true)) {
                mRecyclerView.recycleView.layoutManager = LinearLayoutManager(context)

                mRecyclerView.removeItemDecoration(sp20)
                mRecyclerView.addItemDecoration(sp2)

                mRecyclerView.adapter = mDashboardListRecycleViewAdapter
            }
        }
    }

}
