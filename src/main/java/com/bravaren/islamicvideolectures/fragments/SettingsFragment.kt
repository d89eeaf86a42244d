package com.bravaren.islamicvideolectures.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.annimon.stream.Stream
import com.squareup.otto.Subscribe
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.EventUpdatedLanguages
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.askLanguages
import com.bravaren.islamicvideolectures.utils.cancellAlarms
import com.bravaren.islamicvideolectures.utils.setDailyNotification
import com.bravaren.islamicvideolectures.utils.setWeeklyNotification
import io.realm.Realm

/**
 * Settings screen for the notification times, the enabled languages and the favorite speaker. It
 * also receives the picked time from the shared time picker.
 */
class SettingsFragment : PreferenceFragmentCompat(), TimePickerDialog.OnTimeSetListener {
    internal lateinit var morning_time: Preference
    internal lateinit var evening_time: Preference
    internal lateinit var weekly_time: Preference
    internal lateinit var pref_languages: Preference
    internal lateinit var pref_favSpeaker: Preference
    internal lateinit var dialog_type: String
    internal lateinit var sp: SharedPreferences
    // SharedPreferences holds its listeners weakly, so the fragment keeps this one alive.
    private lateinit var switchListener: SharedPreferences.OnSharedPreferenceChangeListener
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        sp =PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Defaults are 07:00 for morning, 19:00 for evening and 10:00 for weekly.
        val morning_hour = sp.getInt("morning_hour", 7)
        val morning_minute = sp.getInt("morning_minute", 0)
        val evening_hour = sp.getInt("evening_hour", 19)
        val evening_minute = sp.getInt("evening_minute", 0)
        val weekly_hour = sp.getInt("weekly_hour", 10)
        val weekly_minute = sp.getInt("weekly_minute", 0)

        // The hours and minutes are read when a switch is toggled, so a time picked in onTimeSet
        // is the one scheduled.
        switchListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key.equals("pref_key_notif_morning", ignoreCase = true)) {
                if (sharedPreferences.getBoolean(key, false)) {
                    setDailyNotification(sharedPreferences.getInt("morning_hour", 7),sharedPreferences.getInt("morning_minute", 0), "com.xoredge.bayanstube.morningAlarm", context)
                } else cancellAlarms("com.xoredge.bayanstube.morningAlarm", requireContext())
            } else if (key.equals("pref_key_notif_evening", ignoreCase = true)) {
                if (sharedPreferences.getBoolean(key, false)) {
                    setDailyNotification(sharedPreferences.getInt("evening_hour", 19),sharedPreferences.getInt("evening_minute", 0), "com.xoredge.bayanstube.eveningAlarm", context)
                } else cancellAlarms("com.xoredge.bayanstube.eveningAlarm", requireContext())
            } else if (key.equals("pref_key_notif_weekend", ignoreCase = true)) {
                if (sharedPreferences.getBoolean(key, false)) {
                    setWeeklyNotification(sharedPreferences.getInt("weekly_hour", 10),sharedPreferences.getInt("weekly_minute", 0), context)
                } else cancellAlarms("com.xoredge.bayanstube.weekendAction", requireContext())
            }
            Log.d("Key", key)
        }
        sp.registerOnSharedPreferenceChangeListener(switchListener)

        morning_time = findPreference("pref_key_morning_time")!!

        morning_time.setOnPreferenceClickListener {
            val now = TimePickerDialog.newInstance(
                this@SettingsFragment, morning_hour, morning_minute, false
            )
            now.show(requireActivity().fragmentManager, "TimepickerMorning")
            // onTimeSet reads dialog_type to know which of the three times was picked. It is set
            // in the same click that shows the picker, so it is set before any time can be chosen.
            dialog_type = "morning"
            true
        }

        evening_time = findPreference("pref_key_evening_time")!!

        evening_time.setOnPreferenceClickListener {
            val now = TimePickerDialog.newInstance(
                this@SettingsFragment, evening_hour, evening_minute, false
            )
            now.show(requireActivity().fragmentManager, "TimepickerEvening")
            dialog_type = "evening"
            true
        }

        weekly_time = findPreference("pref_key_weekly_time")!!

        weekly_time.setOnPreferenceClickListener {
            val now = TimePickerDialog.newInstance(
                this@SettingsFragment, weekly_hour, weekly_minute, false
            )
            now.show(requireActivity().fragmentManager, "TimepickerWeekly")
            dialog_type = "weekly"
            true
        }


        pref_languages = findPreference("pref_key_languages")!!

        pref_languages.setOnPreferenceClickListener {
            askLanguages(requireContext())
            true
        }
        pref_favSpeaker = findPreference("pref_key_favorite_speaker")!!

        pref_favSpeaker.setOnPreferenceClickListener {
            askFavoriteSpeaker(context)

            true
        }

        morning_time.summary = summaryTime(morning_hour, morning_minute)
        evening_time.summary = summaryTime(evening_hour, evening_minute)
        weekly_time.summary = "Sunday," + summaryTime(weekly_hour, weekly_minute)

        val realm = Realm.getDefaultInstance()

        val speaker =SpeakerStorage.getFavorite(requireContext(),realm)
        if (speaker!=null){
            pref_favSpeaker.summary = "Random daily and weekly bayans from " + speaker.name
        }

        val languageres = LanguageStorage.getAllOn(realm)
        // reduce needs at least one enabled language. The names are joined with commas and no
        // spaces, for example "English,Urdu".
        pref_languages.summary = languageres.map { language -> language.name }.reduce { all, one -> "$all,$one" }
        realm.close()

    }


    fun askFavoriteSpeaker(context: Context?) {
        val realmSpeakers = Realm.getDefaultInstance()
        val speakersrealm = SpeakerStorage.getAll(realmSpeakers)

        val lstStr: MutableList<String> = ArrayList()
        for (spk in speakersrealm) {
            lstStr.add(spk.name)
        }
        // "All" is always the last item, so index lstStr.size - 1 means all speakers, and every
        // lower index matches the same position in speakersrealm.
        lstStr.add("All")
        val key = "pref_key_favorite_speaker"
        val selection: Int
        val defaultIndex = -1
        // A stored -1 means no single favorite, which is the "All" choice.
        val selectedSpeakerID = sp.getInt(key, defaultIndex)
        if (defaultIndex == selectedSpeakerID) {
            selection = lstStr.size - 1
        } else {
            val favSpeaker = Stream.of(speakersrealm)
                .filter { p: Speaker -> p.id == selectedSpeakerID }
                .findFirst()

            val currentSpeaker = if (favSpeaker.isPresent) {
                favSpeaker.get()
            } else null
            // If the saved id matches no current speaker, the selection falls back to "All".
            selection = if (currentSpeaker != null) {
                speakersrealm.indexOf(currentSpeaker)
            } else lstStr.size - 1
        }
        MaterialDialog(requireContext()).show {
            title(text = "Select your favorite speaker!")
            listItemsSingleChoice(items = lstStr, initialSelection = selection) { _, index, _ ->
                if (index == lstStr.size - 1) {
                    //The user selected all speakers
                    sp.edit().putInt(key, defaultIndex).apply()
                    pref_favSpeaker.summary = "Random daily and weekly bayans from all speakers"
                } else if (speakersrealm.size > 0) {
                    val speaker = speakersrealm[index]
                    sp.edit().putInt(key, speaker!!.id).apply()
                    pref_favSpeaker.summary = "Random daily and weekly bayans from " + speaker.name
                }
            }
            // Back presses and outside taps do not close the dialog, so the user leaves through
            // Save. The Realm opened for the speaker list is closed once the dialog is dismissed,
            // after the selection above has read it.
            cancelable(false)
            positiveButton(text = "Save")
            onDismiss { realmSpeakers.close() }
        }

    }

    @Subscribe
    fun langaugesSelectionChanged(eventUpdatedLanguages: EventUpdatedLanguages){

        val realm = Realm.getDefaultInstance()
        val languageResults = LanguageStorage.getAllOn(realm)

        pref_languages.summary =languageResults.map { language -> language.name }.reduce { all, one -> "$all,$one" }
        realm.close()
    }

    override fun onPause() {
        super.onPause()
        MainThreadBus.getInstance().unregister(this)
    }

    /**
     * The fragment is on the bus only while resumed, so language changes update the summary only
     * while this screen is visible.
     */
    override fun onResume() {
        super.onResume()
        MainThreadBus.getInstance().register(this)
    }


    override fun onTimeSet(view: RadialPickerLayout, hourOfDay: Int, minute: Int, second: Int) {

        val sum = summaryTime(hourOfDay, minute)

        if (dialog_type.equals("morning", ignoreCase = true)) {
            sp.edit().putInt("morning_hour", hourOfDay).apply()
            sp.edit().putInt("morning_minute", minute).apply()
            morning_time.summary = sum
            // The old alarm for this slot is cancelled; the new time is scheduled only while its
            // switch is on.
            cancellAlarms("com.xoredge.bayanstube.morningAlarm", requireContext())
            if (sp.getBoolean("pref_key_notif_morning", true)) setDailyNotification(hourOfDay, minute, "com.xoredge.bayanstube.morningAlarm", context)
        } else if (dialog_type.equals("evening", ignoreCase = true)) {
            sp.edit().putInt("evening_hour", hourOfDay).apply()
            sp.edit().putInt("evening_minute", minute).apply()
            evening_time.summary = sum
            cancellAlarms("com.xoredge.bayanstube.eveningAlarm", requireContext())
            if (sp.getBoolean("pref_key_notif_evening", true)) setDailyNotification(hourOfDay, minute, "com.xoredge.bayanstube.eveningAlarm", context)
        } else if (dialog_type.equals("weekly", ignoreCase = true)) {
            sp.edit().putInt("weekly_hour", hourOfDay).apply()
            sp.edit().putInt("weekly_minute", minute).apply()
            // The weekly slot always fires on Sunday, so its summary names the day.
            weekly_time.summary = "Sunday," + sum
            cancellAlarms("com.xoredge.bayanstube.weekendAction", requireContext())
            if (sp.getBoolean("pref_key_notif_weekend", true)) setWeeklyNotification(hourOfDay, minute, context)
        }
    }

    /**
     * Pads the hour and minute to two digits in 24-hour form, even though the picker opens in
     * 12-hour mode. For example, 7 and 5 give "at 07:05", and 19 and 30 give "at 19:30".
     */
    private fun summaryTime(hour: Int, minute: Int): String {
        return "at " + (if (hour < 10) "0$hour" else hour) +
                ':' +
                if (minute < 10) "0$minute" else minute
    }

}
