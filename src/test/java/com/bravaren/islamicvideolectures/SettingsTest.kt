/*
 * Drives the settings and about screens, which EmptyActivity picks by its "type" extra, through
 * real clicks. It checks that picking a time rewrites the summary, the stored hour and the alarm,
 * that the switches add and remove alarms, and that the languages and favourite speaker dialogs
 * update their summaries and preferences.
 */
package com.bravaren.islamicvideolectures

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItems
import com.afollestad.materialdialogs.list.uncheckItems
import com.bravaren.islamicvideolectures.fragments.SettingsFragment
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import com.bravaren.islamicvideolectures.utils.askLanguages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * Alarms are told apart by the action of their PendingIntent.
     */
    private fun alarms(action: String) = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        .scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    private fun screen(type: String) = start(EmptyActivity::class.java, Intent(context, EmptyActivity::class.java).putExtra("type", type))

    @Test
    fun settingsChangeTimesSwitchesLanguagesAndFavouriteSpeaker() {
        close(firstRun())
        val settings = screen("settings")
        val fragment = settings.supportFragmentManager.fragments.first() as SettingsFragment
        // Defaults shown before any change.
        assertEquals(listOf("at 07:00", "at 19:00", "Sunday,at 10:00"),
            listOf(fragment.morningTime, fragment.eveningTime, fragment.weeklyTime).map { it.summary.toString() })

        fun pick(time: Preference, tag: String) {
            time.performClick()
            idle()
            // The picker is found in the activity's platform fragment manager, not the support one
            // that holds the settings fragment.
            val picker = settings.fragmentManager.findFragmentByTag(tag) as TimePickerDialog
            picker.view!!.findViewById<RadialPickerLayout>(R.id.time_picker).setTime(Timepoint(6, 30, 0))
            picker.view!!.findViewById<android.view.View>(R.id.ok).performClick()
        }
        fun switch(key: String) = fragment.findPreference<SwitchPreferenceCompat>(key)!!.performClick()
        fun morningTimes() = alarms(AlarmReceiver.MORNING_ACTION).map {
            shadowOf(it.operation).savedIntent.let { i -> i.getIntExtra("hour", -1) to i.getIntExtra("minute", -1) } }
        pick(fragment.morningTime, "TimepickerMorning")
        assertEquals("at 06:30", fragment.morningTime.summary)
        assertEquals(6, prefs.getInt("morning_hour", -1))
        // One morning alarm at 06:30, so the 07:00 one was replaced rather than kept.
        assertEquals(listOf(6 to 30), morningTimes())
        switch("pref_key_notif_morning")
        switch("pref_key_notif_morning")
        // Turning morning off and on again re-arms the picked 06:30, not the default.
        assertEquals(listOf(6 to 30), morningTimes())

        System.gc()
        switch("pref_key_notif_evening")
        assertEquals(0, alarms(AlarmReceiver.EVENING_ACTION).size)
        switch("pref_key_notif_weekend")
        assertEquals(0, alarms(AlarmReceiver.WEEKEND_ACTION).size)
        pick(fragment.weeklyTime, "TimepickerWeekly")
        assertEquals("Sunday,at 06:30", fragment.weeklyTime.summary)
        // A weekly time picked while the weekend switch is off updates the summary but arms
        // nothing.
        assertEquals(0, alarms(AlarmReceiver.WEEKEND_ACTION).size)
        switch("pref_key_notif_evening")
        assertEquals(1, alarms(AlarmReceiver.EVENING_ACTION).size)

        fragment.prefLanguages.performClick()
        // Unchecks the second language and confirms; the summary then lists the other three,
        // joined by bare commas.
        dialog().uncheckItems(intArrayOf(1))
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals("English,اردو,العربی", fragment.prefLanguages.summary)
        val chosen = askLanguages(settings)
        assertFalse(chosen.isCompleted)
        dialog().checkItems(intArrayOf(1))
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        // Completed only after the positive button; this result joins names with ", ", unlike the
        // summary above.
        assertEquals("English, Français, اردو, العربی", chosen.getCompleted())

        fragment.prefFavSpeaker.performClick()
        assertTrue(texts(dialog().view).contains("Select your favorite speaker!"))
        dialog().checkItems(intArrayOf(1))
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        // The second item in the list maps to speaker id 2, whose name the summary then shows.
        assertEquals(2, prefs.getInt("pref_key_favorite_speaker", -1))
        assertEquals("Random daily and weekly bayans from Scholar Two", fragment.prefFavSpeaker.summary)
    }

    @Test
    fun aboutUsShowsTheAppsDescription() {
        val about = screen("aboutus")
        assertTrue(texts(about.window.decorView).contains(context.getString(R.string.about_us)))
    }
}
