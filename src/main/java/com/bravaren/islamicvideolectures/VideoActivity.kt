/*
 * Plays one lecture in a DMWebVideoView, shows a list of related lectures below it, and lets the
 * user save the lecture to Watch Later or to a playlist. onCreate looks up the lecture in Realm by
 * the "bayan_id" extra and cancels the notification named by "notif_id". It then starts playback,
 * or an offline dialog, attaches a BayansFragment and starts loading the banner and interstitial
 * ads. The interstitial is kept in mInterstitialAd: loadNewAd fills it, and showNewAd shows it on
 * every pause and loads another. Playlist actions open and close their own Realm instances and
 * report the result in a Snackbar.
 */
package com.bravaren.islamicvideolectures

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.bravaren.islamicvideolectures.db.BayansStorage
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.events.EventBayanMenuItemSelected
import com.bravaren.islamicvideolectures.fragments.BayanFragmentViewType
import com.bravaren.islamicvideolectures.fragments.BayansFragment
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Playlist
import com.bravaren.islamicvideolectures.utils.AdBuilder
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.NetworkUtils
import com.bravaren.islamicvideolectures.utils.RealmUtils
import io.realm.Case
import io.realm.Realm

class VideoActivity : AppCompatActivity() {

    /**
     * Assigned near the start of onCreate, before the early-finish path, so onDestroy can call
     * destroy on it even when the lecture is not found.
     */
    lateinit var mDMWebView: DMWebVideoView
    /**
     * Set in onCreate; later code dereferences it with !!, relying on onCreate finishing the
     * activity when it is null.
     */
    private var thisBayan: Bayan? = null
    private val TAG = "VideoActivity"
    /**
     * Null until a load succeeds, and reset to null when a load fails.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private lateinit var interstitialAdId: String

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        interstitialAdId = resources.getString(R.string.ad_tovid_interstitial_unit_id)

        mDMWebView = findViewById(R.id.dmWebVideoView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val realm = Realm.getDefaultInstance()
        val bayanId = intent.getStringExtra("bayan_id")
        // The lookup runs before the emptiness check, so a missing extra throws here, while an
        // empty one reaches the check below and finishes the activity.
        thisBayan = BayansStorage.getById(bayanId!!, realm)
        if (bayanId.isEmpty() || thisBayan == null) {
            // The instance is closed before finishing, so an unknown id leaves no Realm open from
            // this path.
            realm.close()
            finish()
            return
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The default of -1 applies when the activity was not started with a notification id.
        notificationManager.cancel(intent.getIntExtra("notif_id", -1))

        title = thisBayan?.title
        tryPlayVideo()
        val arguments = Bundle()
        arguments.putString("bayan_id", bayanId)
        // These arguments tell BayansFragment to render in the VideoPlay view type and with the
        // "playlist" item view type, for the lecture being played.
        arguments.putString(BayanFragmentViewType.paramName(), BayanFragmentViewType.VideoPlay.name)
        arguments.putString("itemViewType", "playlist")
        val relatedBayans = BayansFragment()
        relatedBayans.arguments = arguments
        supportFragmentManager
                .beginTransaction()
                .add(R.id.frameLayout, relatedBayans, "fragmentTag")
                .disallowAddToBackStack()
                .commit()

        MobileAds.initialize(this)
        val adView = findViewById<AdView>(R.id.adView)
        adView.loadAd(AdBuilder.get())
        // The interstitial is fetched now so it can be ready for the first onPause.
        loadNewAd()
    }

    /**
     * Loading is asynchronous, so mInterstitialAd changes only when one of the callbacks below
     * runs.
     */
    private fun loadNewAd() {
        InterstitialAd.load(this, interstitialAdId, AdBuilder.get(), object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message)
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                mInterstitialAd = interstitialAd
            }
        })
    }

    /**
     * When no ad has loaded, the safe call at the end does nothing. Otherwise the callback starts
     * a fresh load once the ad is shown and again when it is dismissed.
     */
    private fun showNewAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Ad was dismissed.")
                    loadNewAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    Log.d(TAG, "Ad failed to show." + adError?.message)
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(TAG, "Ad showed fullscreen content.")
                    loadNewAd()
                }
            }
        }
        mInterstitialAd?.show(this)
    }

    /**
     * Retry calls this method again, so the dialog keeps coming back until a network is found or
     * the user picks another button.
     */
    private fun tryPlayVideo() {
        if (NetworkUtils.isNetworkConnected(this)) {
            mDMWebView.setAutoPlay(true)
            mDMWebView.setVideoId(thisBayan!!.dmId)
        } else {
            MaterialDialog(this).show {
                title(null, "No Internet")
                message(null, "Please connect to internet and retry.")
                negativeButton(null, "Watch Later") {
                    val bayanId = thisBayan!!.dmId
                    // Playlist id 1 makes addBayanToPlayListEvent use the Watch Later path rather
                    // than the picker.
                    addBayanToPlayListEvent(bayanId, 1)
                    finish()
                }
                positiveButton(null, "Retry") {
                    tryPlayVideo()
                }
                neutralButton(null, "Cancel") {
                    finish()
                }
            }
        }
    }

    override fun onPause() {
        try {
            // WebView.onPause is invoked by reflection on the video view, and any exception is
            // swallowed so the pause always reaches showNewAd and super.onPause.
            val clazz = Class.forName("android.webkit.WebView")
            val method = clazz.getMethod("onPause")
            method.invoke(mDMWebView)
        } catch (ignored: Exception) {
        }
        // Every pause tries to show the interstitial, including the pauses that come from the
        // finish calls in tryPlayVideo.
        showNewAd()
        super.onPause()
    }

    private fun resumeVideo() {
        try {
            val clazz = Class.forName("android.webkit.WebView")
            val method = clazz.getMethod("onResume")
            method.invoke(mDMWebView)
        } catch (ignored: Exception) {
        }
    }

    override fun onDestroy() {
        mDMWebView.destroy()
        super.onDestroy()
    }

    /**
     * Pausing also stops the WebView's timers, which are shared by all WebViews in the process.
     * The matching onPause or onResume is then invoked again by reflection.
     */
    private fun toggleWebViewState(pause: Boolean) {
        try {
            if (pause) {
                mDMWebView.onPause()
                mDMWebView.pauseTimers()
            } else {
                mDMWebView.onResume()
                mDMWebView.resumeTimers()
            }
            val clazz = Class.forName("android.webkit.WebView")
            val method = clazz.getMethod(if (pause) "onPause" else "onResume")
            method.invoke(mDMWebView)
        } catch (ignored: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_activity, menu)
        return true
    }

    /**
     * Returns true for every item, so items not matched here are still treated as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.action_watch_later -> addBayanToPlayListEvent(thisBayan!!.dmId, 1)
            item.itemId == R.id.action_add_to_list -> addBayanToPlayListEvent(thisBayan!!.dmId, -1)
            // The share action is not handled here; it is posted on the main-thread bus with -1 as
            // the last argument.
            item.itemId == R.id.action_share -> MainThreadBus.getInstance().post(EventBayanMenuItemSelected(thisBayan!!.dmId, item.itemId, -1))
            android.R.id.home == item.itemId -> NavUtils.navigateUpFromSameTask(this)
        }
        return true
    }

    /**
     * Id 1 saves straight to Watch Later. Any other id opens a picker with "Create new playlist"
     * at index 0, followed by the playlists. With playlists A and B, the items are ["Create new
     * playlist", A, B], and tapping index 2 selects playListItems[1], which is B.
     */
    fun addBayanToPlayListEvent(bayanId: String, playListId: Int) {
        val realm = Realm.getDefaultInstance()
        if (playListId == 1) {
            PlaylistStorage.addBayanToWatchlater(bayanId, realm)
            makeSnackbar("Added to Watch Later")
        } else {
            val playListItems = PlaylistStorage.getAll(realm)
            val items: MutableList<String?> = playListItems.map{ it.name }.toMutableList()
            items.add(0, "Create new playlist")
            // Appending "" turns each nullable name into a String, so a null name is listed as
            // "null".
            val itemNames = items.map{ it + "" }

            MaterialDialog(this).show {
                title(null, "Select Playlist")
                listItems(items = itemNames) { _, i, _ ->
                    if (i == 0) {
                        addBayanToNewPlayList(bayanId)
                        return@listItems
                    }
                    // The dialog callback runs after the outer instance has been closed at the end
                    // of this method, so it opens its own instance.
                    val playlistRealm = Realm.getDefaultInstance()
                    val playlist = playListItems[i - 1]
                    PlaylistStorage.addBayanToPlaylist(bayanId, playlist.id, playlistRealm)
                    playlistRealm.close()
                    makeSnackbar("Added to " + playlist.name)
                }
            }
        }
        realm.close()
    }

    private fun addBayanToNewPlayList(bayanId: String) {
        MaterialDialog(this).show {
            title(null, "Create new playlist")
            message(null, "Enter playlist name")
            input(prefill = "Playlist name", inputType = InputType.TYPE_CLASS_TEXT) { _, input ->
                val realm = Realm.getDefaultInstance()
                // The name check ignores case. On a match the dialog is opened again so the user
                // can enter another name.
                if (realm.where(Playlist::class.java).equalTo("name", input.toString(), Case.INSENSITIVE).count() > 0) {
                    Toast.makeText(this@VideoActivity, "Already exist, give new name", Toast.LENGTH_SHORT).show()
                    addBayanToNewPlayList(bayanId)
                    realm.close()
                    return@input
                }
                realm.beginTransaction()
                // The primary key comes from RealmUtils.getNextId and is set inside the
                // transaction along with the name.
                val playList = realm.createObject(Playlist::class.java, RealmUtils.getNextId(Playlist::class.java, realm))
                playList!!.name = input.toString()
                realm.commitTransaction()
                PlaylistStorage.addBayanToPlaylist(bayanId, playList.id, realm)
                realm.close()
                makeSnackbar("Added to " + playList.name)
            }
        }
    }

    private fun makeSnackbar(text: String) {
        // The Snackbar is attached to the activity's root content view.
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).setAction("Action", null).show()
    }

    override fun onResume() {
        super.onResume()
        // This resumes the view that onPause paused by reflection.
        mDMWebView.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }
}
