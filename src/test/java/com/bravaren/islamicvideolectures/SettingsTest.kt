package com.bravaren.islamicvideolectures

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.preference.SwitchPreferenceCompat
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItems
import com.afollestad.materialdialogs.list.uncheckItems
import com.bravaren.islamicvideolectures.fragments.SettingsFragment
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun alarms(action: String) = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        .scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    private fun screen(type: String) = start(EmptyActivity::class.java, Intent(context, EmptyActivity::class.java).putExtra("type", type))

    @Test
    fun settingsChangeTimesSwitchesLanguagesAndFavouriteSpeaker() {
        close(firstRun())
        val settings = screen("settings")
        val fragment = settings.supportFragmentManager.fragments.first() as SettingsFragment
        assertEquals(listOf("at 07:00", "at 19:00", "at 10:00"),
            listOf(fragment.morning_time, fragment.evening_time, fragment.weekly_time).map { it.summary.toString() })

        fragment.morning_time.performClick()
        idle()
        val picker = settings.fragmentManager.findFragmentByTag("TimepickerMorning") as TimePickerDialog
        picker.view!!.findViewById<RadialPickerLayout>(R.id.time_picker).setTime(Timepoint(6, 30, 0))
        picker.view!!.findViewById<android.view.View>(R.id.ok).performClick()
        assertEquals("at 06:30", fragment.morning_time.summary)
        assertEquals(6, prefs.getInt("morning_hour", -1))
        assertEquals(listOf(6 to 30), alarms(AlarmReceiver.MORNING_ACTION).map {
            shadowOf(it.operation).savedIntent.let { i -> i.getIntExtra("hour", -1) to i.getIntExtra("minute", -1) } })

        System.gc()
        fragment.findPreference<SwitchPreferenceCompat>("pref_key_notif_evening")!!.performClick()
        assertEquals(0, alarms(AlarmReceiver.EVENING_ACTION).size)
        fragment.findPreference<SwitchPreferenceCompat>("pref_key_notif_weekend")!!.performClick()
        assertEquals(0, alarms(AlarmReceiver.WEEKEND_ACTION).size)
        fragment.findPreference<SwitchPreferenceCompat>("pref_key_notif_evening")!!.performClick()
        assertEquals(1, alarms(AlarmReceiver.EVENING_ACTION).size)

        fragment.pref_languages.performClick()
        dialog().uncheckItems(intArrayOf(1))
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals("English,اردو,العربی", fragment.pref_languages.summary)

        fragment.pref_favSpeaker.performClick()
        assertTrue(texts(dialog().view).contains("Select your favorite speaker!"))
        dialog().checkItems(intArrayOf(1))
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(2, prefs.getInt("pref_key_favorite_speaker", -1))
        assertEquals("Random daily and weekly bayans from Scholar Two", fragment.pref_favSpeaker.summary)
    }

    @Test
    fun aboutUsShowsTheAppsDescription() {
        val about = screen("aboutus")
        assertTrue(texts(about.window.decorView).contains(context.getString(R.string.about_us)))
    }
}
