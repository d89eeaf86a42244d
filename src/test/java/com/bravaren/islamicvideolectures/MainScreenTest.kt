/*
 * Tests the main screen after a first run over the sample data. It covers the four tabs, the
 * language picker, the dashboard's speaker filter, category and scholar drill-downs with back
 * navigation, search, the list/card toggle, the bayan options menu, reset and incoming links. Most
 * tests start from firstRun, move between pager pages with showTab, and compare row texts or
 * titles. They therefore depend on the counts, names and view totals in the sample file.
 */
package com.bravaren.islamicvideolectures

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.list.checkItems
import com.afollestad.materialdialogs.list.uncheckAllItems
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.db.SettingStorage
import com.bravaren.islamicvideolectures.fragments.BayansFragment
import com.bravaren.islamicvideolectures.fragments.DashboardCategoryFragment
import com.bravaren.islamicvideolectures.fragments.DashboardSpeakerFragment
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Category
import com.bravaren.islamicvideolectures.models.Playlist
import com.google.android.material.tabs.TabLayout
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {
    /**
     * Reads the alarms held by Robolectric's shadow AlarmManager, used to count the app's
     * scheduled jobs.
     */
    private fun alarms() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    private fun dashboard(main: MainActivity) = main.mSectionsPagerAdapter.categoryFragment.requireView()

    /**
     * Some fragments' root view is the RealmRecyclerView itself, while others hold it under
     * realm_dashboarad. Both cases return its inner RecyclerView.
     */
    private fun list(fragmentView: View) = (fragmentView as? RealmRecyclerView
        ?: fragmentView.findViewById<RealmRecyclerView>(R.id.realm_dashboarad)).recycleView

    /**
     * Selects a pager page, idles and lays out so its rows exist, then returns that page's list.
     */
    private fun showTab(main: MainActivity, position: Int): RecyclerView {
        main.findViewById<ViewPager>(R.id.container).currentItem = position
        idle()
        layout(main)
        return list(main.mSectionsPagerAdapter.getItem(position).requireView())
    }

    /**
     * Empty TextViews are dropped, so a row reads, for example, "Prayer | 2 lectures".
     */
    private fun rowTexts(list: RecyclerView) = rows(list).map { texts(it).filter { t -> t.isNotEmpty() }.joinToString(" | ") }

    @Test
    fun firstStartShowsTabsSeedsDefaultsAndAsksLanguagesOnce() {
        val main = start(MainActivity::class.java)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(4, tabs.tabCount)
        (0..3).forEach { assertNotNull(tabs.getTabAt(it)!!.icon) }
        // The four languages are seeded before the user makes any choice.
        assertEquals(listOf("English", "Français", "اردو", "العربی"), LanguageStorage.getAll(realm).map { it.name })
        assertEquals("Watch Later", PlaylistStorage.getWatchLater(realm)!!.name)
        assertEquals("list", prefs.getString("viewToggle", null))
        // Three alarms are scheduled on first start. The same count after the restart below shows
        // none are added twice.
        assertEquals(3, alarms().size)
        assertEquals("Video Lectures", main.title)

        val languages = dialog()
        assertTrue(texts(languages.view).contains("Select languages you know"))
        languages.uncheckAllItems()
        // Save is disabled while no language is checked.
        assertFalse(languages.getActionButton(WhichButton.POSITIVE).isEnabled)
        languages.checkItems(intArrayOf(0))
        languages.getActionButton(WhichButton.POSITIVE).performClick()
        waitForBayanSync()
        // Only the checked first item, English, stays on.
        assertEquals(listOf(LanguageStorage.EnglishID), LanguageStorage.getAllOn(realm).map { it.id })
        assertEquals(4, realm.where(Category::class.java).count())

        close(main)
        start(MainActivity::class.java)
        // On a later start the language picker is not shown again, and the loading dialog appears
        // instead.
        waitFor { texts(dialog().view).contains("Loading new Bayans...") }
        assertEquals(3, alarms().size)
    }

    @Test
    fun dashboardListsCategoriesAndRecountsForTheTappedSpeaker() {
        val main = firstRun()
        val view = dashboard(main)
        // Counts cover all speakers while "All" is selected.
        assertEquals(listOf("Trending | 2 lectures", "Prayer | 2 lectures", "Good Character | 1 lectures", "Repentance | 1 lectures"),
            rowTexts(list(view)))
        val speakers = view.findViewById<LinearLayout>(R.id.linearLayoutSpeakersHorizontalList)
        val labels = (0 until speakers.childCount).map { texts(speakers.getChildAt(it)).first() }
        assertEquals(listOf("All", "Scholar One", "Scholar Two", "Scholar Three"), labels)

        // Child 2 is the second scholar, because child 0 is "All". The counts fall to that
        // speaker's lectures.
        speakers.getChildAt(2).performClick()
        idle()
        layout(main)
        assertEquals(listOf("Trending | 0 lectures", "Prayer | 1 lectures", "Good Character | 0 lectures", "Repentance | 1 lectures"),
            rowTexts(list(view)))
        val accent = ContextCompat.getColor(context, R.color.colorAccent)
        // Only the selected speaker's image gets the accent border; the rest stay grey.
        assertEquals(listOf(Color.GRAY, Color.GRAY, accent, Color.GRAY),
            (0 until speakers.childCount).map { speakers.getChildAt(it).findViewById<CircleImageView>(R.id.circleImage).borderColor })

        view.findViewById<View>(R.id.imgButtonSpeakerListFilter).performClick()
        // 1000 ms covers the 300 ms collapse animation. After it the strip is GONE and the closed
        // state is stored as 1.
        idle(1000)
        assertEquals(View.GONE, view.findViewById<HorizontalScrollView>(R.id.container_linearLayout_speakers).visibility)
        assertEquals(1, SettingStorage.getIntSetting("speaker_filter_open_state", realm))
    }

    @Test
    fun openingACategoryShowsItsBayansForTheDashboardSpeakerAndBackReturns() {
        val main = firstRun()
        val speakers = dashboard(main).findViewById<LinearLayout>(R.id.linearLayoutSpeakersHorizontalList)
        speakers.getChildAt(2).performClick()
        idle()
        layout(main)
        // Row 1 is Prayer. The speaker chosen on the dashboard carries into the opened category.
        rows(list(dashboard(main)))[1].performClick()
        idle()
        val bayans = showTab(main, 0)
        // The category opens in place of the dashboard on tab 0, with the up arrow shown and the
        // category's name as the title.
        assertTrue(main.mSectionsPagerAdapter.getItem(0) is BayansFragment)
        assertEquals(setOf("The meaning of prayer"), rows(bayans).map { title(it) }.toSet())
        assertTrue(main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals("Prayer", main.title)

        // Back puts the dashboard fragment back and removes the up arrow.
        main.onBackPressed()
        idle()
        assertTrue(main.mSectionsPagerAdapter.getItem(0) is DashboardCategoryFragment)
        assertFalse(main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun scholarsTabListsSpeakersAndOpensOne() {
        val main = firstRun()
        // In list view each row shows name, count and language as separate texts.
        val speakers = showTab(main, 2)
        assertEquals(listOf("Scholar One | 2 lectures | اردو", "Scholar Two | 2 lectures | English", "Scholar Three | 2 lectures | English"),
            rowTexts(speakers))
        // Languages changed elsewhere take effect in the grid too when the tab resumes.
        shadowOf(main).clickMenuItem(R.id.action_viewToggle)
        // Urdu is switched off directly in Realm, not through the screen.
        realm.executeTransaction { r -> LanguageStorage.getById(LanguageStorage.UrduID, r)!!.isOn = false }
        // Scholar One, the Urdu speaker, drops out. In card view the count and language share one
        // text.
        main.findViewById<ViewPager>(R.id.container).currentItem = 3
        idle()
        assertEquals(listOf("Scholar Two | 2 lectures, English", "Scholar Three | 2 lectures, English"), rowTexts(showTab(main, 2)))
        // A second toggle returns to list view.
        shadowOf(main).clickMenuItem(R.id.action_viewToggle)
        val english = showTab(main, 2)
        assertEquals(listOf("Scholar Two | 2 lectures | English", "Scholar Three | 2 lectures | English"), rowTexts(english))
        // Opening a scholar replaces the list on tab 2 with that scholar's bayans and sets the
        // title to the scholar's name.
        rows(english)[0].performClick()
        idle()
        val bayans = showTab(main, 2)
        assertEquals(2, rows(bayans).size)
        assertTrue(setOf("The meaning of prayer", "Returning to Allah").containsAll(rows(bayans).map { title(it) }))
        assertEquals("Scholar Two", main.title)

        main.onBackPressed()
        idle()
        // Back restores the scholars fragment on tab 2.
        assertTrue(main.mSectionsPagerAdapter.getItem(2) is DashboardSpeakerFragment)
    }

    @Test
    fun trendingTabOrdersByOrderThenViews() {
        val main = firstRun()
        // Rows sort by the order field first, then by views.
        assertEquals(listOf("Kindness to parents", "Tauba ka darwaza"), rows(showTab(main, 1)).map { title(it) })
        assertEquals("Trending", main.title)
    }

    @Test
    fun searchFiltersTheShownBayansAndClosingRestoresThem() {
        val main = firstRun()
        showTab(main, 1)
        val search = main.menu.findItem(R.id.search)
        // The query below is upper case, so matching ignores case.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("TAUBA", false)
        idle(300)
        val trending = list(main.mSectionsPagerAdapter.getItem(1).requireView())
        // Right after the query both rows still show. The filter takes effect only after a further
        // wait.
        assertEquals(2, rows(layout(main).let { trending }).size)
        idle(300)
        assertEquals(listOf("Tauba ka darwaza"), rows(showTab(main, 1)).map { title(it) })
        // Collapsing the search clears the filter, and both rows come back.
        search.collapseActionView()
        idle()
        assertEquals(2, rows(showTab(main, 1)).size)
    }

    @Test
    fun viewToggleFlipsLayoutsIconAndTitle() {
        val main = firstRun()
        val toggle = main.menu.findItem(R.id.action_viewToggle)
        val dashboardList = list(dashboard(main))
        assertTrue(dashboardList.layoutManager !is GridLayoutManager)
        // The menu title names the mode a tap switches to, so list view shows "Card View".
        assertEquals("Card View", toggle.title)
        shadowOf(main).clickMenuItem(R.id.action_viewToggle)
        idle()
        // The choice is stored in preferences as "stream" for card view and "list" for list view.
        assertEquals("stream", prefs.getString("viewToggle", null))
        assertEquals("List View", toggle.title)
        // The dashboard's existing RecyclerView switches layout manager rather than being
        // recreated.
        assertTrue(dashboardList.layoutManager is GridLayoutManager)
        val streamIcon = toggle.icon
        shadowOf(main).clickMenuItem(R.id.action_viewToggle)
        idle()
        assertEquals("list", prefs.getString("viewToggle", null))
        assertEquals("Card View", toggle.title)
        // The icon changes back too, so it differs from the one shown in card view.
        assertTrue(toggle.icon !== streamIcon)
        assertTrue(dashboardList.layoutManager is LinearLayoutManager && dashboardList.layoutManager !is GridLayoutManager)
    }

    @Test
    fun bayanOptionsAddToWatchLaterAndPlaylistsAndShare() {
        val main = firstRun()
        val row = rows(showTab(main, 1))[0]
        // The id of the first trending row, whose menu every step below uses.
        val dmId = "x7a0005"
        row.findViewById<View>(R.id.imgMenu).performClick()
        // Option 0 adds the bayan to Watch Later.
        pick(dialog(), 0)
        assertTrue(PlaylistStorage.getWatchLater(realm)!!.bayanDmIds.any { it.value == dmId })

        row.findViewById<View>(R.id.imgMenu).performClick()
        pick(dialog(), 1)
        // Option 1 opens the playlist picker, whose first entry asks for a new playlist name.
        pick(dialog(), 0)
        dialog().getInputField().setText("Favourites")
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        val favourites = realm.where(Playlist::class.java).equalTo("name", "Favourites").findFirst()!!
        assertEquals(listOf(dmId), favourites.bayanDmIds.map { it.value })

        row.findViewById<View>(R.id.imgMenu).performClick()
        pick(dialog(), 1)
        pick(dialog(), 0)
        val nameDialog = dialog()
        nameDialog.getInputField().setText("FAVOURITES")
        nameDialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        // A name matching an existing playlist in any case is refused with a toast, and a fresh
        // name dialog opens. Only one such playlist exists afterwards.
        assertEquals("Already exist, give new name", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog() !== nameDialog && dialog().isShowing)
        assertEquals(1, realm.where(Playlist::class.java).equalTo("name", "favourites", io.realm.Case.INSENSITIVE).count())

        row.findViewById<View>(R.id.imgMenu).performClick()
        // Option 2 shares the bayan through a chooser carrying a link that ends with its dmId.
        pick(dialog(), 2)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://videolectures.example/$dmId", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun privacyPolicyOpensInTheBrowser() {
        val main = firstRun()
        shadowOf(main).clickMenuItem(R.id.action_privacy_policy)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://apps.videolectures.example/privacy_policy_islamic_video_lectures.html", intent.dataString)
    }

    @Test
    fun resetWipesDataAndPreferencesAndSchedulesARestart() {
        val main = firstRun()
        val exits = mutableListOf<Int>()
        // The reset ends with System.exit. This security manager records the status and throws
        // instead, so the test JVM keeps running. It allows every other permission check.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit")
            }
        })
        try {
            shadowOf(main).clickMenuItem(R.id.action_reset)
        } catch (expected: SecurityException) {
        } finally {
            // Removed in finally so later tests run without the interception.
            System.setSecurityManager(null)
        }
        assertEquals(listOf(0), exits)
        assertEquals(0L, realm.where(Bayan::class.java).count() + realm.where(Playlist::class.java).count())
        assertTrue(prefs.all.isEmpty())
        // The restart is an RTC alarm whose pending intent targets MainActivity.
        val restart = alarms().first { shadowOf(it.operation).savedIntent.component?.className == MainActivity::class.java.name }
        assertEquals(AlarmManager.RTC, restart.type)
    }

    @Test
    fun linksAndNotificationExtrasOpenTheirTargets() {
        firstRun()
        // A view link ending in a bayan id opens the video player with that id.
        val viewLink = start(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://videolectures.example/x7a0002")))
        val played = shadowOf(viewLink).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, played.component!!.className)
        assertEquals("x7a0002", played.getStringExtra("bayan_id"))

        // Notification extras carry a whole bayan, which is saved to Realm and then played.
        val fromNotification = Intent(context, MainActivity::class.java).putExtra("dmId", "q1").putExtra("title", "Pushed")
            .putExtra("categoryId", "2").putExtra("duration", "60").putExtra("views", "5").putExtra("order", "0")
            .putExtra("speakerId", "2").putExtra("languageId", "2")
        val notified = start(MainActivity::class.java, fromNotification)
        assertEquals("q1", shadowOf(notified).nextStartedActivity.getStringExtra("bayan_id"))
        assertEquals("Pushed", realm.where(Bayan::class.java).equalTo("dmId", "q1").findFirst()!!.title)

        // A "link" extra opens the URL in an outside activity, and the main screen finishes.
        val news = start(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra("link", "https://news.example/1"))
        assertEquals("https://news.example/1", shadowOf(news).nextStartedActivity.dataString)
        assertTrue(news.isFinishing)
    }
}
