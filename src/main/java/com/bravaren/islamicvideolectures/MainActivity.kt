/*
 * Main screen of the app: a four-tab ViewPager with a toolbar, search, banner and interstitial
 * ads, and playlist and share actions for videos. It listens on MainThreadBus through its
 * @Subscribe methods from onCreate until onDestroy, so fragments and sync code reach it by posting
 * events. On startup it handles the launch intent, builds the pager, seeds Realm defaults and
 * loads ads. On first run it asks for languages; on later runs it starts a chain in which each
 * sync's done-event starts the next (categories, then speakers, then bayans). Clicking a dashboard
 * item swaps tab 0 or 2 for a video list, and back press restores the dashboard.
 */
package com.bravaren.islamicvideolectures

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.annimon.stream.Stream
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.otto.Subscribe
import com.bravaren.islamicvideolectures.db.BayansStorage
import com.bravaren.islamicvideolectures.db.CategoryStorage
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.BayanPopupEvent
import com.bravaren.islamicvideolectures.events.EventBayanMenuItemSelected
import com.bravaren.islamicvideolectures.events.EventDisableSearch
import com.bravaren.islamicvideolectures.events.EventLogAnalytic
import com.bravaren.islamicvideolectures.events.EventPlayBayan
import com.bravaren.islamicvideolectures.events.EventRealmDashboardClicked
import com.bravaren.islamicvideolectures.events.EventRedrawDashboard
import com.bravaren.islamicvideolectures.events.EventSaveUserInfo
import com.bravaren.islamicvideolectures.events.EventSearchVideos
import com.bravaren.islamicvideolectures.events.EventSnackbar
import com.bravaren.islamicvideolectures.events.EventUpdateTitle
import com.bravaren.islamicvideolectures.events.EventUpdatedLanguages
import com.bravaren.islamicvideolectures.events.EventViewToggleChanged
import com.bravaren.islamicvideolectures.events.SyncCategoriesDone
import com.bravaren.islamicvideolectures.events.SyncFirstTime
import com.bravaren.islamicvideolectures.events.SyncProgress
import com.bravaren.islamicvideolectures.events.SyncSpeakersDone
import com.bravaren.islamicvideolectures.fragments.BayanFragmentViewType
import com.bravaren.islamicvideolectures.fragments.BayansFragment
import com.bravaren.islamicvideolectures.fragments.DashboardCategoryFragment
import com.bravaren.islamicvideolectures.fragments.DashboardSpeakerFragment
import com.bravaren.islamicvideolectures.fragments.UserFragment
import com.bravaren.islamicvideolectures.models.Playlist
import com.bravaren.islamicvideolectures.models.RealmDashboardItem
import com.bravaren.islamicvideolectures.utils.AdBuilder
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.NetworkUtils
import com.bravaren.islamicvideolectures.utils.NotificationUtil
import com.bravaren.islamicvideolectures.utils.RealmUtils
import com.bravaren.islamicvideolectures.utils.askLanguages
import com.bravaren.islamicvideolectures.utils.setDailyNotification
import com.bravaren.islamicvideolectures.utils.setWeeklyNotification

import io.realm.Case
import io.realm.Realm

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class MainActivity : AppCompatActivity() {
    private lateinit var tabLayout: TabLayout
    private val TAG = "MainActivity"
    /**
     * -1 means tab 0 shows the category dashboard. dashboardItemClicked sets it to the clicked
     * category, and onBackPressed resets it. onTabSelected reads it to decide whether tab 0 shows
     * the Up arrow.
     */
    internal var categoryId = -1
    /**
     * Counterpart of categoryId for tab 2 and the speaker dashboard. -1 means no speaker list is
     * open.
     */
    internal var speakerId = -1
    /**
     * Indexed by pager position 0..3 in setupTabIcons, so it needs one entry per adapter page
     * (getCount is 4).
     */
    private val tabIcons = intArrayOf(
        R.drawable.ic_home_white_48dp,
        R.drawable.ic_whatshot_white_48dp,
        R.drawable.ic_subscriptions_white_48dp,
        R.drawable.ic_person_white_48dp
    )
    /**
     * Created with the activity on the main thread, so it takes that thread's looper. It is used
     * only to delay and cancel the search task.
     */
    internal var mHandler = Handler()
    /**
     * Set in onQueryTextChange before mSearchTask is ever posted, so the task never reads it
     * unset.
     */
    internal lateinit var searchQuery: String
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending search. The query is
     * read when the task runs, so it posts the latest text rather than the text at scheduling
     * time.
     */
    internal var mSearchTask: Runnable = Runnable { MainThreadBus.getInstance().post(EventSearchVideos(searchQuery)) }
    /**
     * Read from resources in onCreate before the first loadNewAd call, which needs it.
     */
    lateinit var interstitialAdId: String
    /**
     * Holds the last successfully loaded interstitial. It is null until a load succeeds and is set
     * back to null when a load fails, which makes showNewAd do nothing.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Assigned at the end of onCreateOptionsMenu. Only the view-toggle branch of
     * onOptionsItemSelected reads it, and that runs after the menu exists.
     */
    internal lateinit var menu: Menu
    /**
     * Counts dashboard clicks; its parity decides whether an interstitial is attempted.
     */
    private var dashboardClicks = 0
    internal lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    private var mViewPager: ViewPager? = null
    private var mIsRunning = false
    /**
     * The "Loading new Bayans" dialog from speakersSyncDone. It stays open until
     * EventRedrawDashboard or onStop dismisses it and clears this field.
     */
    private var syncDialog: MaterialDialog? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Chooses a title from the type of fragment at the current pager position, in Arabic when the
     * default language is Arabic and in English otherwise. For a category or speaker list, the
     * title is that item's name, looked up by the id in the fragment's arguments rather than by
     * the activity fields. It relies on a default language existing, which
     * LanguageStorage.createDefaults in onCreate seeds.
     */
    private val titleFromPager: String
        get() {
            val position = mViewPager!!.currentItem
            val realm = Realm.getDefaultInstance()
            val languageID =
                LanguageStorage.getDefault(realm)!!.id

            // getItem returns the instance the adapter currently holds and creates nothing, so
            // these type checks show whether a dashboard has been swapped for a list.
            val fragment = mSectionsPagerAdapter.getItem(position)
            // Fallback title, used for the category dashboard, for the Home view type and for any
            // case not matched below.
            val configTitle = if (languageID != LanguageStorage.ArabicID) "Video Lectures" else "محاضرات"
            if (fragment is DashboardCategoryFragment) {
                return configTitle
            } else if (fragment is DashboardSpeakerFragment) {
                return if (languageID == LanguageStorage.ArabicID) "المثقفين" else "Scholars"
            } else if (fragment is BayansFragment) {
                val arguments = fragment.requireArguments()
                // A fragment without the view-type argument counts as Home, which falls through to
                // configTitle. valueOf needs the stored string to be an enum name.
                val viewType = arguments.getString(BayanFragmentViewType.paramName(), BayanFragmentViewType.Home.toString())
                val v = BayanFragmentViewType.valueOf(viewType)
                if (v == BayanFragmentViewType.Trending) {
                    return if (languageID == LanguageStorage.ArabicID) "الأكقر رواجا" else "Trending"
                } else if (v == BayanFragmentViewType.Category) {
                    // Reads the id put into the arguments by dashboardItemClicked. The lookup
                    // result is dereferenced with !!, so the category must exist in Realm.
                    val categoryId = fragment.requireArguments().getInt("categoryId", -1)
                    val category = CategoryStorage.getById(categoryId, realm)
                    val categoryName = category!!.getName(languageID)
                    realm.close()
                    return categoryName
                } else if (v == BayanFragmentViewType.Speaker) {
                    // Same as the category branch, using the "speakerId" argument from
                    // dashboardItemClicked.
                    val speakerId = fragment.requireArguments().getInt("speakerId", -1)
                    val speaker = SpeakerStorage.getById(speakerId, realm)
                    val speakerName = speaker!!.name
                    realm.close()
                    return speakerName
                }
            } else if (fragment is UserFragment)
                return if (languageID == LanguageStorage.ArabicID) "حسابي" else "My Account"
            return configTitle
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Firebase is initialised before the Analytics instance is fetched on the next lines.
        FirebaseApp.initializeApp(this)
        FirebaseFirestore.setLoggingEnabled(false)
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        NotificationUtil.createChannels(this)

        // Registration comes before anything in onCreate posts to the bus, such as the delayed
        // EventUpdateTitle from tab selection, so those events reach this activity.
        MainThreadBus.getInstance().register(this)

        // Runs before any view is set up. Its branches only start other activities, store a bayan
        // or finish, so they need no pager.
        handleIntent(intent)


        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Create the adapter that will return a fragment for each tab.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container)
        if (mViewPager != null)
            mViewPager!!.adapter = mSectionsPagerAdapter


        tabLayout = findViewById(R.id.tabs)


        // Creates one tab per adapter page. TabLayout also rebuilds its tabs whenever the adapter
        // reports a data change, which clears the icons; this is why setupTabIcons is called again
        // after every fragment swap.
        tabLayout.setupWithViewPager(mViewPager)


        val titleHandler = Handler()
        // The listener only adjusts the Up arrow, logs analytics and schedules a title refresh;
        // changing pages is left to setupWithViewPager.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val realm = Realm.getDefaultInstance()

                // The Up arrow shows only on tab 0 while a category list is open or on tab 2 while
                // a speaker list is open. For example, opening a category and then moving to tab 1
                // hides it, and going back to tab 0 shows it again.
                if (tab.position == 0 && (mSectionsPagerAdapter.getItem(0) is BayansFragment) && categoryId != -1) {
                    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                } else if (tab.position == 2 && (mSectionsPagerAdapter.getItem(2) is BayansFragment) && speakerId != -1) {
                    val actionBar = supportActionBar
                    actionBar?.setDisplayHomeAsUpEnabled(true)
                } else {
                    val actionBar = supportActionBar
                    actionBar?.setDisplayHomeAsUpEnabled(false)
                }

                realm.close()
                // The tab position is sent as the content type of a SELECT_CONTENT event.
                logAnalytic("Tabs", "TabSelected", "" + tab.position)

                // The title is recomputed 500 ms later through the bus, in updateTitle, rather
                // than inside this callback.
                titleHandler.postDelayed({ MainThreadBus.getInstance().post(EventUpdateTitle("")) }, 500)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // Must come after setupWithViewPager has created the four tabs, since getTabAt is
        // dereferenced with !!.
        setupTabIcons()

        val realm = Realm.getDefaultInstance()
        // Seeds the default languages and the Watch Later playlist before anything reads them.
        // titleFromPager's default-language lookup and the Watch Later path of
        // addBayanToPlayListEvent depend on these.
        LanguageStorage.createDefaults(realm)
        PlaylistStorage.createWatchLater(realm)
        realm.close()

        interstitialAdId = resources.getString(R.string.ad_tocat_interstitial_unit_id)

        // The banner ad is requested immediately, with the same request builder used for
        // interstitials.
        MobileAds.initialize(this)
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdBuilder.get()
        mAdView.loadAd(adRequest)

        // Preloads an interstitial so one may already be ready on the first dashboard click.
        loadNewAd()

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // First run shows the language prompt. Later runs go straight to the sync chain, and
        // notification defaults are scheduled only when their keys are absent.
        askLanguagesFirstTime(sp)
        checkAlarmAtStartup(sp)


    }

    private fun goOnWithLoadingData() {
        if (NetworkUtils.isNetworkConnected(this)) {
            FirebaseDataService.syncSpeakers()
        }
    }

    override fun onStart() {
        super.onStart()
        mIsRunning = true
    }

    /**
     * Dismisses the sync dialog before the activity leaves the screen and clears the field, so a
     * later EventRedrawDashboard finds nothing to dismiss.
     */
    override fun onStop() {
        mIsRunning = false
        if (syncDialog != null) {
            syncDialog!!.dismiss()
        }
        syncDialog = null
        super.onStop()
    }

    /**
     * Bus entry point that lets fragments log analytics through this activity's FirebaseAnalytics
     * instance.
     */
    @Subscribe
    fun logAnalytic(eventLogAnalytic: EventLogAnalytic) {
        logAnalytic(eventLogAnalytic.itemId, eventLogAnalytic.itemName, eventLogAnalytic.contentType)
    }

    /**
     * Logs one SELECT_CONTENT event with the three values as item id, item name and content type.
     * Calls made before onCreate obtains the instance are dropped.
     */
    fun logAnalytic(itemId: String, itemName: String, contentType: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    @Subscribe
    fun updateTitle(eventUpdateTitle: EventUpdateTitle) {
        val realm = Realm.getDefaultInstance()
        val title = titleFromPager
        setCustomTitle(title, realm)
        realm.close()
    }

    /**
     * Appends the default language name in parentheses unless the default is "all languages". For
     * example, "Trending" with a default language named English becomes "Trending (English)".
     */
    private fun setCustomTitle(title: String, realm: Realm) {
        val defaultLanguage = LanguageStorage.getDefault(realm)
        if (defaultLanguage != null && defaultLanguage.id == LanguageStorage.AllLanguagesID) {
            setTitle(title)
        } else
            setTitle("$title (" + defaultLanguage?.name + ')')
    }

    override fun onDestroy() {
        // Matches the registration in onCreate; after this, bus events no longer reach this
        // activity.
        MainThreadBus.getInstance().unregister(this)
        super.onDestroy()
    }

    /**
     * Loading is asynchronous. The callback stores the ad on success or clears the field on
     * failure, and showNewAd reads that field.
     */
    private fun loadNewAd() {
        InterstitialAd.load(this, interstitialAdId, AdBuilder.get(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Handle the error
                    Log.d(TAG, loadAdError.message)
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            })
    }

    /**
     * The callback is attached before show. Both showing and dismissing the ad start a new load,
     * so a replacement is requested once the current ad is on screen.
     */
    private fun showNewAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd!!.setFullScreenContentCallback(
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        Log.d(TAG, "Ad was dismissed.")
                        loadNewAd()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                        // Called when ad fails to show.
                        Log.d(TAG, "Ad failed to show." + adError?.message)
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d(TAG, "Ad showed fullscreen content.")
                        loadNewAd()
                    }
                })
        }
        if (mInterstitialAd != null) {
            mInterstitialAd!!.show(this)
        }
    }
    @Subscribe
    fun updateSyncProgress(event: SyncProgress) {
       event.progress
    }

    @Subscribe
    fun dashboardItemClicked(event: EventRealmDashboardClicked) {
        val item = event.realmDashboardItem
        // Spaces are stripped from the item name, so "Some Name" is logged as "SomeName".
        logAnalytic("DashboardCategoryCategoryItem",
            item.name.replace(" ", ""), item.name.replace(" ", ""))
        val bayanFragment = BayansFragment()
        val bundle = Bundle()
        // Default view type; each branch below overwrites it with Category or Speaker.
        bundle.putString(BayanFragmentViewType.paramName(), BayanFragmentViewType.Speaker.name)
        if (item.type == RealmDashboardItem.DashboardItemType.Category) {
            categoryId = item.id

            bundle.putInt("categoryId", categoryId)
            bundle.putString(BayanFragmentViewType.paramName(), BayanFragmentViewType.Category.name)
            bayanFragment.arguments = bundle
            supportFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.zeroFragment).commitNow()
            // The setter calls notifyDataSetChanged. getItemPosition no longer finds the old
            // fragment among the held ones, so the pager rebuilds page 0 from getItem.
            mSectionsPagerAdapter.zeroFragment = bayanFragment
        } else if (item.type == RealmDashboardItem.DashboardItemType.Speaker) {
            speakerId = item.id
            bundle.putInt("speakerId", speakerId)
            bundle.putString(BayanFragmentViewType.paramName(), BayanFragmentViewType.Speaker.name)
            bayanFragment.arguments = bundle
            // Same swap as the category branch, but for tab 2. This commit is allowed to go ahead
            // even after the activity's state has been saved.
            supportFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.secondFragment).commitNowAllowingStateLoss()
            mSectionsPagerAdapter.secondFragment = bayanFragment

        }

        // The adapter change made TabLayout rebuild its tabs, so the icons have to be set again.
        setupTabIcons()


        // Shows the Up arrow. Pressing it goes to android.R.id.home, which calls onBackPressed and
        // undoes the swap.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        MainThreadBus.getInstance().post(EventUpdateTitle(""))


        // An interstitial is attempted on every other dashboard click: with dashboardClicks at 0, 2,
        // 4… showNewAd runs, and at 1, 3… it is skipped. showNewAd does nothing if no ad has loaded
        // yet.
        if (dashboardClicks % 2 == 0)
            showNewAd()
        dashboardClicks++

    }

    @Subscribe
    fun bayanMenuItemSelected(bmis: EventBayanMenuItemSelected) {
        if (bmis.menuItemId == R.id.action_watch_later) {
            addBayanToPlayListEvent(bmis.bayanId, 1)
        } else if (bmis.menuItemId == R.id.action_add_to_list) {
            addBayanToPlayListEvent(bmis.bayanId, -1)
        } else if (bmis.menuItemId == R.id.action_share) {
            shareBayanEvent(bmis.bayanId)
        }
    }

    @Subscribe
    fun playBayanEvent(eventPlayBayan: EventPlayBayan) {
        val intent = Intent(this, VideoActivity::class.java)
        intent.putExtra("bayan_id", eventPlayBayan.bayanId)
        startActivity(intent)
    }

    @Subscribe
    fun snackBarEvent(eventSnackbar: EventSnackbar) {
        makeSnackbar(eventSnackbar.text)
    }

    @Subscribe
    fun openBayanPopupEvent(bayanPopupEvent: BayanPopupEvent) {

        val listOfOptions = listOf("Watch Later", "Add to playlist", "Share")
        MaterialDialog(this).show {
            title(text = "Video Options")
            listItems(items = listOfOptions, selection = { _, index, text ->
                when(index){
                    0->{addBayanToPlayListEvent(bayanPopupEvent.bayanDmId, 1)}
                    1->{addBayanToPlayListEvent(bayanPopupEvent.bayanDmId, -1)}
                    2->{shareBayanEvent(bayanPopupEvent.bayanDmId)}
                }
            })
        }
    }

    /**
     * Shares a plain-text link with the bayan id appended through the system chooser, and logs the
     * share before the chooser opens.
     */
    fun shareBayanEvent(bayanId: String) {

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://videolectures.example/$bayanId")
        sendIntent.type = "text/plain"
        logAnalytic("BayanMenu", "ShareBayan", bayanId)
        startActivity(Intent.createChooser(sendIntent, "Share Bayan"))
    }

    /**
     * A playListId of 1 adds the bayan to Watch Later directly. Any other value opens a picker
     * whose first row is "Create new playlist", so row idx maps to all[idx - 1]. For example, with
     * playlists [Watch Later, Friday] the rows are ["Create new playlist", "Watch Later",
     * "Friday"], and tapping row 2 picks all[1], Friday. The analytics event is logged when this
     * method runs, before any choice is made in the dialog.
     */
    fun addBayanToPlayListEvent(bayanId: String, playListId: Int) {
        val realm = Realm.getDefaultInstance()
        if (playListId == 1) {
            PlaylistStorage.addBayanToWatchlater(bayanId, realm)
            makeSnackbar("Added to Watch Later")
        } else {
            val all = PlaylistStorage.getAll(realm)
            val items = all.map { it.name  }.toMutableList()
            items.add(0, "Create new playlist")
            MaterialDialog(this).show {
                title(text = "Select playlist")
                listItems(items = items.map { it + "" }.toList(), selection = { _, idx, _ ->
                    if (idx == 0) {
                        addBayanToNewPlayList(bayanId)
                    } else {
                        // The selection callback opens and closes its own Realm instance for the
                        // write.
                        val playlistRealm = Realm.getDefaultInstance()
                        val toPlaylist = all[idx - 1]!!
                        PlaylistStorage.addBayanToPlaylist(bayanId, toPlaylist.id, playlistRealm)
                        playlistRealm.close()
                        makeSnackbar("Added to " + toPlaylist.name)
                    }

                })

            }


        }
        realm.close()
        logAnalytic("BayanMenu", "AddToPlaylist", bayanId)
    }

    /**
     * Asks for a name and rejects it if a playlist with the same name exists, ignoring case. For
     * example, "friday" clashes with an existing "Friday", which shows a toast and reopens this
     * dialog, so the user can retry as often as needed. A new name creates the playlist with the
     * next id inside a transaction and then adds the bayan. Empty input is blocked by allowEmpty =
     * false.
     */
    private fun addBayanToNewPlayList(bayanId: String) {
        MaterialDialog(this).show {
            title(text = "Create new playlist")
            input( prefill = "Enter playlist name", allowEmpty = false, inputType = InputType.TYPE_CLASS_TEXT, callback = { _, input ->
                val realm = Realm.getDefaultInstance()
                val sameNameCount = realm.where(Playlist::class.java).equalTo("name", input.toString(), Case.INSENSITIVE).count()
                if(sameNameCount>0){
                    Toast.makeText(this@MainActivity, "Already exist, give new name", Toast.LENGTH_SHORT).show()
                    addBayanToNewPlayList(bayanId)
                }else{
                    realm.beginTransaction()
                    val playlist = realm.createObject(Playlist::class.java, RealmUtils.getNextId(Playlist::class.java, realm))
                    playlist.name = input.toString()
                    realm.commitTransaction()
                    PlaylistStorage.addBayanToPlaylist(bayanId, playlist.id, realm)
                    makeSnackbar("Added to " + playlist.name)
                }
                realm.close()
            })
        }
    }

    private fun setupTabIcons() {
        // Each getTabAt is dereferenced with !!, so all four tabs must exist; call this only after
        // the tabs are built or rebuilt.
        tabLayout.getTabAt(0)!!.setIcon(tabIcons[0])
        tabLayout.getTabAt(1)!!.setIcon(tabIcons[1])
        tabLayout.getTabAt(2)!!.setIcon(tabIcons[2])
        tabLayout.getTabAt(3)!!.setIcon(tabIcons[3])
    }

    override fun onNewIntent(intent: Intent) {
        // Intents delivered to the running activity get the same handling as the launch intent in
        // onCreate.
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Three independent checks. A non-empty "dmId" extra stores the bayan from the notification
     * bundle and plays it. Otherwise, a non-empty "link" extra opens the link and closes this
     * activity. Separately, an ACTION_VIEW intent with a hierarchical URI plays the bayan named by
     * the last path segment; for example, a path ending "/v/abc" plays "abc".
     */
    private fun handleIntent(intent: Intent) {

        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_SEARCH == action) {
            Toast.makeText(this, "Searching", Toast.LENGTH_SHORT).show()
        }
        // A missing key reads as "", so this check means "the extra is present and non-empty".
        // Case-insensitive comparison with "" makes no difference here.
        if (intent.extras != null && !intent.extras!!
                .getString("dmId", "").equals("", ignoreCase = true)
        ) {
            val realm = Realm.getDefaultInstance()
            // The bayan is stored from the notification bundle before playback starts.
            BayansStorage.addFromNotificationBundle(intent.extras!!, realm)
            val bayanId = intent.extras!!.getString("dmId", "")
            playBayanEvent(EventPlayBayan(bayanId))
            realm.close()
        } else if (intent.extras != null && !intent.extras!!
                .getString("link", "").equals("", ignoreCase = true)
        ) {
            val linkIntent = Intent(Intent.ACTION_VIEW)
            linkIntent.data = Uri.parse(intent.extras!!.getString("link", ""))
            startActivity(linkIntent)
            // The activity closes after handing the link to another app, although the rest of
            // onCreate still runs for this call.
            finish()
        }
        if (Intent.ACTION_VIEW == action) {
            if (data != null) {
                if (data.isHierarchical) {
                    if (data.lastPathSegment != null) {
                        val bayanId = data.lastPathSegment
                        playBayanEvent(EventPlayBayan(bayanId))
                    }
                }
            }
        }
    }

    /**
     * Collapsing the search field posts EventDisableSearch. Each text change cancels the pending
     * search and schedules a new one 500 ms later, so typing "abc" quickly posts a single search
     * for "abc". Submit returns false, leaving the SearchView's default handling, which sends an
     * ACTION_SEARCH intent that handleIntent answers with a toast.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.search)
        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                MainThreadBus.getInstance().post(EventDisableSearch())
                return true
            }
        })


        val searchView = searchItem.actionView as SearchView
        // Assumes current activity is the searchable component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Empty text posts no search but does not cancel one that is already scheduled.
                if (s.isEmpty())
                    return false
                searchQuery = s
                // Debounce: drop the pending search and schedule a new one.
                mHandler.removeCallbacks(mSearchTask)
                mHandler.postDelayed(mSearchTask, 500)
                return true
            }
        })

        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val context = this
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Wipes all Realm data and preferences, schedules this activity to open about 100 ms
            // later, and exits the process. Because the preferences are gone, the next start
            // repeats every first-run step: the language prompt, the view-toggle default and the
            // notification schedules.
            R.id.action_reset -> {
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                realm.deleteAll()
                realm.commitTransaction()
                realm.close()
                sharedPreferences.edit().clear().apply()
                val pendingIntent: PendingIntent =
                    PendingIntent.getActivity(context, 123456, Intent(context, MainActivity::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
                val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
                System.exit(0)
                return true
            }
            R.id.action_settings -> {


                val intent = Intent(this, EmptyActivity::class.java)
                intent.putExtra("type", "settings")
                startActivity(intent)

                return true
            }
            R.id.action_aboutus -> {


                val intent = Intent(this, EmptyActivity::class.java)
                intent.putExtra("type", "aboutus")
                startActivity(intent)

                return true
            }
            R.id.action_privacy_policy -> {


                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("http://apps.videolectures.example/privacy_policy_islamic_video_lectures.html")
                startActivity(intent)

                return true
            }
            // Flips the stored view mode between "stream" and "list", with "stream" as the default
            // when unset, and relabels the menu item. Any other stored value is left unchanged,
            // but EventViewToggleChanged is still posted so listeners redraw.
            R.id.action_viewToggle -> {
                val viewToggle = sharedPreferences.getString("viewToggle", "stream")
                if (viewToggle!!.equals("stream", ignoreCase = true)) {
                    sharedPreferences.edit().putString("viewToggle", "list").apply()
                    menu.findItem(R.id.action_viewToggle).icon = ContextCompat.getDrawable(this, R.drawable.ic_view_list_white_24dp)
                    menu.findItem(R.id.action_viewToggle).title = "Card View"
                } else if (viewToggle.equals("list", ignoreCase = true)) {
                    sharedPreferences.edit().putString("viewToggle", "stream").apply()
                    menu.findItem(R.id.action_viewToggle).icon = ContextCompat.getDrawable(this, R.drawable.ic_view_module_white_24dp)
                    menu.findItem(R.id.action_viewToggle).title = "List View"
                }
                MainThreadBus.getInstance().post(EventViewToggleChanged())
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Anchored to the pager, so it can only be called after onCreate has found it. The "Action"
     * button has no listener.
     */
    private fun makeSnackbar(title: String) {
        Snackbar.make(mViewPager!!, title, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }

    /**
     * Back press works per tab. On tab 0 it closes an open category list, or finishes the activity
     * if the dashboard is showing. On tab 2 it closes an open speaker list, or jumps to tab 0 if
     * the dashboard is showing. Tabs 1 and 3 jump to tab 0. Closing a list uses the same
     * remove-then-reassign order as dashboardItemClicked and restores the adapter's original
     * dashboard instance.
     */
    override fun onBackPressed() {
        if (mViewPager != null && mViewPager!!.currentItem == 0) {
            if (mSectionsPagerAdapter.getItem(0) is BayansFragment) {
                supportFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.zeroFragment).commitNow()
                mSectionsPagerAdapter.zeroFragment = mSectionsPagerAdapter.categoryFragment
                mSectionsPagerAdapter.notifyDataSetChanged()
                setupTabIcons()
                val actionBar = supportActionBar
                actionBar?.setDisplayHomeAsUpEnabled(false)
                categoryId = -1
            } else if (mSectionsPagerAdapter.getItem(0) is DashboardCategoryFragment) {
                finish()
            }
        } else if (mViewPager != null && mViewPager!!.currentItem == 2) {

            if (mSectionsPagerAdapter.getItem(2) is BayansFragment) {
                supportFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.secondFragment).commitNow()
                mSectionsPagerAdapter.secondFragment = mSectionsPagerAdapter.speakerFragment
                mSectionsPagerAdapter.notifyDataSetChanged()
                setupTabIcons()
                val actionBar = supportActionBar
                actionBar?.setDisplayHomeAsUpEnabled(false)
                speakerId = -1
            } else if (mSectionsPagerAdapter.getItem(2) is DashboardSpeakerFragment) {
                if (mViewPager != null)
                    mViewPager!!.currentItem = 0
            }
        } else {
            if (mViewPager != null)
                mViewPager!!.currentItem = 0
        }

    }

    /**
     * The key's absence marks the first run. On first run every language is switched on in one
     * transaction, the prompt is shown, and the key is written as soon as askLanguages returns. On
     * later runs the sync chain starts directly.
     */
    private fun askLanguagesFirstTime(sp: SharedPreferences) {
        if (!sp.contains("pref_key_languages")) {
            val languagesRealm = Realm.getDefaultInstance()
            languagesRealm.executeTransaction { realm ->
                Stream.of(LanguageStorage.getAll(realm)).forEach { realmLanguage ->
                    realmLanguage.isOn = true
                }
            }
            languagesRealm.close()
            askLanguages(this)
            sp.edit().putInt("pref_key_languages", 1).apply()
        } else {
            syncFirstTime(SyncFirstTime())
        }
    }

    @Subscribe
    fun syncFirstTime(syncFirstTime: SyncFirstTime) {
        FirebaseDataService.syncCategories()
    }

    @Subscribe
    fun syncCategoriesDone(syncCategoriesDone: SyncCategoriesDone) {
        if (syncCategoriesDone.success) {
            FirebaseDataService.syncSpeakers()
        } else {
            MaterialDialog(this).show {
                title(text = "Sync")
                message(text = "Failed loading bayan categories, please report and try again...")
            }
        }
    }

    @Subscribe
    fun speakersSyncDone(syncSpeakersDone: SyncSpeakersDone) {

        if (syncSpeakersDone.success) {
            GlobalScope.async { FirebaseDataService.syncBayans() }
            val d = MaterialDialog(this)
            d.title(text = "Sync")
            d.message(text = "Loading new Bayans...")
            d.show()
            syncDialog = d

            val realm = Realm.getDefaultInstance()
            SpeakerStorage.updateSubscriptionByLanguagesOn(realm)
            realm.close()
        } else {
            val failedDialog = MaterialDialog(this)
            failedDialog.title(text = "Sync")
            failedDialog.message(text = "Failed loading speakers, please report and try again...")
            failedDialog.show()
        }
    }

    @Subscribe
    fun languagesSelectionChanged(eventUpdatedLanguages: EventUpdatedLanguages) {
        val realm = Realm.getDefaultInstance()
        SpeakerStorage.updateSubscriptionByLanguagesOn(realm)
        realm.close()
    }

    @Subscribe
    fun eventRedrawDashboard(eventRedrawDashboard: EventRedrawDashboard) {
        Log.d(TAG, "EventRefreshCounts")
        if (syncDialog != null) {
            syncDialog!!.dismiss()
        }
        syncDialog = null
    }

    /**
     * Each default is written only when its key is absent, so the notifications are scheduled once
     * per install or once after a reset. The schedules are morning at 7:00, evening at 22:40 and a
     * weekly one at 10:00. The view mode starts as "list".
     */
    private fun checkAlarmAtStartup(sp: SharedPreferences) {

        val realm = Realm.getDefaultInstance()
        if (!sp.contains("viewToggle")) {
            sp.edit().putString("viewToggle", "list").apply()
        }
        if (!sp.contains("pref_key_notif_morning")) {
            setDailyNotification(7, 0, AlarmReceiver.MORNING_ACTION, this)
            sp.edit().putBoolean("pref_key_notif_morning", true).apply()
        }
        if (!sp.contains("pref_key_notif_evening")) {
            setDailyNotification(22, 40, AlarmReceiver.EVENING_ACTION, this)
            sp.edit().putBoolean("pref_key_notif_evening", true).apply()
        }
        if (!sp.contains("pref_key_notif_weekend")) {
            setWeeklyNotification(10, 0, this)
            sp.edit().putBoolean("pref_key_notif_weekend", true).apply()
        }

        realm.close()
    }

    @Subscribe
    fun saveUserInfoOnFirebase(eventSaveUserInfo: EventSaveUserInfo) {
    }

    /**
     * The four tabs. Slots 0 and 2 hold the dashboards until a dashboard click swaps in a
     * BayansFragment; a swap notifies the pager, which drops the fragment no longer held.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Kept as a field so onBackPressed can put the same dashboard instance back into slot 0
         * instead of creating a new one.
         */
        val categoryFragment = DashboardCategoryFragment()
        /**
         * Kept as a field so onBackPressed can put the same dashboard instance back into slot 2.
         */
        val speakerFragment = DashboardSpeakerFragment()
        var zeroFragment: Fragment = categoryFragment
            set(fragment) {
                field = fragment
                notifyDataSetChanged()
            }
        var secondFragment: Fragment = speakerFragment
            set(fragment) {
                field = fragment
                notifyDataSetChanged()
            }
        /**
         * Tab 1 is always the trending list, fixed by its view-type argument.
         */
        private val trendingFragment = BayansFragment().apply {
            arguments = Bundle().apply {
                putString(BayanFragmentViewType.paramName(), BayanFragmentViewType.Trending.name)
            }
        }
        private val userFragment = UserFragment()

        /**
         * Returns the held instances and never creates one, so titleFromPager and onBackPressed
         * can call it freely to inspect what each slot holds.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> zeroFragment
            1 -> trendingFragment
            2 -> secondFragment
            else -> userFragment
        }

        override fun getCount() = 4

        /**
         * The comparison is by reference. After a back press the restored dashboard is the same
         * instance as before, so it counts as unchanged.
         */
        override fun getItemPosition(fragment: Any) =
            if (fragment === zeroFragment || fragment === trendingFragment || fragment === secondFragment || fragment === userFragment)
                POSITION_UNCHANGED else POSITION_NONE
    }
}
