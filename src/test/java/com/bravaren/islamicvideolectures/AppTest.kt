/*
 * Base class for the app's screen tests. Each test begins with an emptied Realm and the sample
 * Firestore data, starts activities through tracked controllers that are torn down afterwards, and
 * drives the main looper in virtual time. Views are laid out at a fixed size before they are read.
 * The helpers read the latest dialog, click list items and flatten row texts.
 */
package com.bravaren.islamicvideolectures

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter
import com.afollestad.materialdialogs.list.getListAdapter
import com.bravaren.islamicvideolectures.models.SyncRecord
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Starts the app's screens as a user would, on a fresh store, with the sample Firestore data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
abstract class AppTest {
    /**
     * Holds every activity started through start, so closeScreens can destroy whatever a test left
     * open.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    val context: android.app.Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    val realm: Realm get() = Realm.getDefaultInstance()

    @Before
    fun freshStore() {
        // Wipes every Realm object so data from an earlier test never reaches the next one.
        realm.executeTransaction { it.deleteAll() }
        firestore(File("stubs/firestore-sample.json").readText())
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun closeScreens() {
        // Closes newest first. runCatching keeps one failing teardown from stopping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        idle()
    }

    /**
     * Writes the JSON to a temporary file and points the Firestore property at it. A test can call
     * it again with other data before starting an activity.
     */
    fun firestore(json: String) {
        val file = File.createTempFile("firestore", ".json").apply { deleteOnExit(); writeText(json) }
        System.setProperty(FirebaseFirestore.DATA_PROPERTY, file.absolutePath)
    }

    /**
     * Advances the main looper by virtual time, 600 ms unless told otherwise, and runs everything
     * posted in that span.
     */
    fun idle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Tries up to 100 times. Each try advances 100 ms of looper time and sleeps 30 ms of real time
     * for background work. After the last try it fails with "timed out".
     */
    fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 100) {
            idle(100)
            if (condition()) return
            Thread.sleep(30)
        }
        throw AssertionError("timed out")
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        idle()
        return layout(controller.get())
    }

    fun close(activity: Activity) {
        controllers.first { it.get() === activity }.pause().stop().destroy()
        // Dropped from the list so closeScreens does not destroy it a second time.
        controllers.removeIf { it.get() === activity }
        idle()
    }

    fun <T : Activity> layout(activity: T): T {
        val root = activity.window.decorView
        // A fixed 1080 by 1900 px pass gives the views real sizes, which the lists need before
        // they attach any rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1900)
        return activity
    }

    /** First run: the language picker is saved as it is, and the sync runs to its end. */
    fun firstRun(): MainActivity {
        val main = start(MainActivity::class.java)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitForBayanSync()
        return layout(main)
    }

    /**
     * Counts SyncRecord rows of type Bayan. One existing is taken as the sync having finished.
     */
    fun waitForBayanSync() = waitFor { realm.where(SyncRecord::class.java).equalTo("syncType", "Bayan").count() > 0 }

    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Clicks through the list adapter, as a user tap would, then idles so the resulting work runs.
     */
    fun pick(dialog: MaterialDialog, index: Int) {
        (dialog.getListAdapter() as PlainListDialogAdapter).itemClicked(index)
        idle()
    }

    /**
     * Collects texts depth-first in child order, so one call yields every TextView of a row in
     * sequence.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns only the attached children, which are the rows laid out on screen.
     */
    fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    fun title(view: View, id: Int = R.id.txtVidTitle) = view.findViewById<TextView>(id).text.toString()
}
