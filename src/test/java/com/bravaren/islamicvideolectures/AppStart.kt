/*
 * Runs one full first start as a manual check, printing what shows and writing a screenshot rather
 * than asserting anything. It points the app at the sample data through a system property and
 * saves the language picker with its defaults. It then polls until the bayan sync has left a
 * record, lays out the window and draws it into a bitmap. NATIVE graphics mode is what makes that
 * draw produce real pixels.
 */
package com.bravaren.islamicvideolectures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.bravaren.islamicvideolectures.models.SyncRecord
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user would on first run, with the Firestore stand-in fed from
 * stubs/firestore-sample.json: picks the languages, lets the sync run, then prints what the main
 * screen shows and saves a screenshot to target/app-start.png. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        // Set before the activity is built, so the data is in place when the app starts.
        System.setProperty(FirebaseFirestore.DATA_PROPERTY, File("stubs/firestore-sample.json").absolutePath)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Runs pending main-thread work so the language dialog is showing before it is read.
        looper.idle()
        val languages = ShadowDialog.getLatestDialog() as MaterialDialog
        println("First run: \"" + languages.view.titleLayout.findViewById<TextView>(R.id.md_text_title).text + "\"; Save")
        languages.getActionButton(WhichButton.POSITIVE).performClick()
        // The sync runs off the main thread, so each round advances looper time by 100 ms and also
        // sleeps 50 ms of real time. After 200 rounds the test carries on without failing, even if
        // no record appeared.
        for (i in 0 until 200) {
            looper.idleFor(Duration.ofMillis(100))
            if (Realm.getDefaultInstance().where(SyncRecord::class.java).equalTo("syncType", "Bayan").count() > 0) break
            Thread.sleep(50)
        }
        // One more second lets the screens redraw with the synced data.
        looper.idleFor(Duration.ofSeconds(1))

        val root = activity.window.decorView
        // Measures and lays out at the window's current size, so the list creates its visible
        // rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        println("Title: " + activity.title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        for (i in 0 until tabs.tabCount) println("Tab $i: icon " + (if (tabs.getTabAt(i)!!.icon != null) "shown" else "missing"))
        val pager = activity.findViewById<ViewPager>(R.id.container)
        // The first attached fragment is taken to be the dashboard that holds the category list.
        val list = activity.supportFragmentManager.fragments.first().requireView()
            .findViewById<co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView>(R.id.realm_dashboarad).recycleView
        printRows(list)

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/app-start.png")
    }

    private fun printRows(list: RecyclerView) {
        // Only rows attached to the RecyclerView are printed, so rows scrolled off screen are left
        // out.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("Row: " + row.findViewById<TextView>(R.id.text_view).text + " - " + row.findViewById<TextView>(R.id.text_video_count).text)
        }
    }
}
