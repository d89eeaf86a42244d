/*
 * Runs the settings screen, built from the preferences XML, where the user sets the times of
 * morning, evening and weekly reminders, turns each reminder on or off, and picks languages and a
 * favorite speaker. Times, switches and the favorite speaker id live in the default
 * SharedPreferences. A change listener schedules or cancels an alarm whenever a reminder switch
 * flips, and onTimeSet saves a newly picked time and reschedules that slot. Each time row stores
 * its slot in dialogType before showing the shared picker, so onTimeSet knows which slot to
 * update. Realm is opened only briefly to build the speaker and language summaries, and while
 * resumed the fragment listens on the event bus to refresh the language summary.
 */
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
import com.bravaren.islamicvideolectures.AlarmReceiver
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.EventUpdatedLanguages
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.askLanguages
import com.bravaren.islamicvideolectures.utils.cancelAlarms
import com.bravaren.islamicvideolectures.utils.setDailyNotification
import com.bravaren.islamicvideolectures.utils.setWeeklyNotification
import io.realm.Realm

/**
 * Acts as its own TimePickerDialog listener, so the three time rows share one onTimeSet callback.
 */
class SettingsFragment : PreferenceFragmentCompat(), TimePickerDialog.OnTimeSetListener {
    internal lateinit var morningTime: Preference
    internal lateinit var eveningTime: Preference
    internal lateinit var weeklyTime: Preference
    internal lateinit var prefLanguages: Preference
    internal lateinit var prefFavSpeaker: Preference
    internal lateinit var dialogType: String
    internal lateinit var sp: SharedPreferences
    // SharedPreferences holds its listeners weakly, so the fragment keeps this one alive.
    private lateinit var switchListener: SharedPreferences.OnSharedPreferenceChangeListener
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        // sp is assigned first because every later read, the listener registration,
        // askFavoriteSpeaker and onTimeSet all depend on it.
        sp =PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Without a saved time, the defaults are 7:00 morning, 19:00 evening and 10:00 weekly.
        // These locals are captured once as the picker's starting values.
        val morningHour = sp.getInt("morning_hour", 7)
        val morningMinute = sp.getInt("morning_minute", 0)
        val eveningHour = sp.getInt("evening_hour", 19)
        val eveningMinute = sp.getInt("evening_minute", 0)
        val weeklyHour = sp.getInt("weekly_hour", 10)
        val weeklyMinute = sp.getInt("weekly_minute", 0)

        // The hours and minutes are read when a switch is toggled, so a time picked in onTimeSet
        // is the one scheduled.
        switchListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key.equals("pref_key_notif_morning", ignoreCase = true)) {
                if (sharedPreferences.getBoolean(key, false)) {
                    setDailyNotification(sharedPreferences.getInt("morning_hour", 7),sharedPreferences.getInt("morning_minute", 0), AlarmReceiver.MORNING_ACTION, context)
                } else cancelAlarms(AlarmReceiver.MORNING_ACTION, requireContext())
            } else if (key.equals("pref_key_notif_evening", ignoreCase = true)) {
                if (sharedPreferences.getBoolean(key, false)) {
                    setDailyNotification(sharedPreferences.getInt("evening_hour", 19),sharedPreferences.getInt("evening_minute", 0), AlarmReceiver.EVENING_ACTION, context)
                } else cancelAlarms(AlarmReceiver.EVENING_ACTION, requireContext())
            } else if (key.equals("pref_key_notif_weekend", ignoreCase = true)) {
                if (sharedPreferences.getBoolean(key, false)) {
                    setWeeklyNotification(sharedPreferences.getInt("weekly_hour", 10),sharedPreferences.getInt("weekly_minute", 0), context)
                } else cancelAlarms(AlarmReceiver.WEEKEND_ACTION, requireContext())
            }
            // Every changed key is logged, whether or not a branch handled it.
            Log.d("Key", key)
        }
        sp.registerOnSharedPreferenceChangeListener(switchListener)

        // The !! throws if the preferences XML has no preference with this key. The same holds for
        // the other findPreference calls below.
        morningTime = findPreference("pref_key_morning_time")!!

        morningTime.setOnPreferenceClickListener {
            // The last argument is the picker's 24-hour flag, so the picker shows a 12-hour clock
            // even though summaryTime writes 24-hour text.
            val picker = TimePickerDialog.newInstance(
                this@SettingsFragment, morningHour, morningMinute, false
            )
            // The picker is shown through the activity's framework fragmentManager, with a
            // separate tag for each slot.
            picker.show(requireActivity().fragmentManager, "TimepickerMorning")
            // onTimeSet reads dialogType to know which of the three times was picked. It is set
            // in the same click that shows the picker, so it is set before any time can be chosen.
            dialogType = "morning"
            true
        }

        eveningTime = findPreference("pref_key_evening_time")!!

        eveningTime.setOnPreferenceClickListener {
            val picker = TimePickerDialog.newInstance(
                this@SettingsFragment, eveningHour, eveningMinute, false
            )
            picker.show(requireActivity().fragmentManager, "TimepickerEvening")
            dialogType = "evening"
            true
        }

        weeklyTime = findPreference("pref_key_weekly_time")!!

        weeklyTime.setOnPreferenceClickListener {
            val picker = TimePickerDialog.newInstance(
                this@SettingsFragment, weeklyHour, weeklyMinute, false
            )
            picker.show(requireActivity().fragmentManager, "TimepickerWeekly")
            dialogType = "weekly"
            true
        }


        prefLanguages = findPreference("pref_key_languages")!!

        prefLanguages.setOnPreferenceClickListener {
            // Only opens the language chooser. The summary here changes later, when
            // languagesSelectionChanged receives EventUpdatedLanguages.
            askLanguages(requireContext())
            true
        }
        prefFavSpeaker = findPreference("pref_key_favorite_speaker")!!

        prefFavSpeaker.setOnPreferenceClickListener {
            askFavoriteSpeaker(context)

            true
        }

        morningTime.summary = summaryTime(morningHour, morningMinute)
        eveningTime.summary = summaryTime(eveningHour, eveningMinute)
        // With the default 10:00 this reads "Sunday,at 10:00", with no space after the comma.
        weeklyTime.summary = "Sunday," + summaryTime(weeklyHour, weeklyMinute)

        // One Realm instance serves both lookups below. It is closed only after the speaker name
        // and language names have been copied into summary strings.
        val realm = Realm.getDefaultInstance()

        val speaker =SpeakerStorage.getFavorite(requireContext(),realm)
        // With no favorite stored, the summary from the XML is left as it is.
        if (speaker!=null){
            prefFavSpeaker.summary = "Random daily and weekly bayans from " + speaker.name
        }

        val languagesOn = LanguageStorage.getAllOn(realm)
        // Enabled language names are joined with bare commas, for example "English,Urdu".
        prefLanguages.summary = languagesOn.map { language -> language.name }.reduce { all, one -> "$all,$one" }
        realm.close()

    }


    /**
     * Builds a single-choice list of every speaker plus "All", preselects the current favorite,
     * and saves the choice as a speaker id, or as -1 for all speakers.
     */
    fun askFavoriteSpeaker(context: Context?) {
        val speakersRealm = Realm.getDefaultInstance()
        val speakers = SpeakerStorage.getAll(speakersRealm)

        val speakerNames: MutableList<String> = ArrayList()
        for (speaker in speakers) {
            speakerNames.add(speaker.name)
        }
        // "All" is always the last item, so index speakerNames.size - 1 means all speakers, and
        // every lower index matches the same position in speakers.
        speakerNames.add("All")
        val key = "pref_key_favorite_speaker"
        val selection: Int
        val defaultIndex = -1
        // A stored value of -1, or no stored value at all, means "All".
        val selectedSpeakerID = sp.getInt(key, defaultIndex)
        if (defaultIndex == selectedSpeakerID) {
            selection = speakerNames.size - 1
        } else {
            // Looks up the speaker whose id matches the stored id. If none matches, for example
            // because that speaker no longer exists, the selection falls back to "All".
            val favSpeaker = Stream.of(speakers)
                .filter { p: Speaker -> p.id == selectedSpeakerID }
                .findFirst()

            val currentSpeaker = if (favSpeaker.isPresent) {
                favSpeaker.get()
            } else null
            // With three speakers, names has four entries. A stored id matching the second speaker
            // gives index 1, and no match gives 3.
            selection = if (currentSpeaker != null) {
                speakers.indexOf(currentSpeaker)
            } else speakerNames.size - 1
        }
        MaterialDialog(requireContext()).show {
            title(text = "Select your favorite speaker!")
            // Each choice is written to sp and shown in the summary right away, while the dialog
            // is still open.
            listItemsSingleChoice(items = speakerNames, initialSelection = selection) { _, index, _ ->
                if (index == speakerNames.size - 1) {
                    //The user selected all speakers
                    sp.edit().putInt(key, defaultIndex).apply()
                    prefFavSpeaker.summary = "Random daily and weekly bayans from all speakers"
                } else if (speakers.size > 0) {
                    val speaker = speakers[index]
                    sp.edit().putInt(key, speaker!!.id).apply()
                    prefFavSpeaker.summary = "Random daily and weekly bayans from " + speaker.name
                }
            }
            // Back presses and outside taps do not close the dialog, so the user leaves through
            // Save. The Realm opened for the speaker list is closed once the dialog is dismissed,
            // after the selection above has read it.
            cancelable(false)
            positiveButton(text = "Save")
            onDismiss { speakersRealm.close() }
        }

    }

    /**
     * Otto calls this for each posted EventUpdatedLanguages, but only while the fragment is
     * registered between onResume and onPause.
     */
    @Subscribe
    fun languagesSelectionChanged(eventUpdatedLanguages: EventUpdatedLanguages){

        val realm = Realm.getDefaultInstance()
        val languageResults = LanguageStorage.getAllOn(realm)

        // Rebuilds the summary the same way onCreatePreferences does, from a fresh Realm that is
        // closed once the names are joined.
        prefLanguages.summary =languageResults.map { language -> language.name }.reduce { all, one -> "$all,$one" }
        realm.close()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here stops bus events from reaching this fragment while it is not in the
        // foreground.
        MainThreadBus.getInstance().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with onPause, so the fragment is registered at most once at a
        // time.
        MainThreadBus.getInstance().register(this)
    }


    /**
     * The seconds value from the picker is ignored. Only the hour and minute are stored and
     * scheduled.
     */
    override fun onTimeSet(view: RadialPickerLayout, hourOfDay: Int, minute: Int, second: Int) {

        val summary = summaryTime(hourOfDay, minute)

        if (dialogType.equals("morning", ignoreCase = true)) {
            // Hour and minute are applied as two separate edits, so the change listener runs once
            // for each key.
            sp.edit().putInt("morning_hour", hourOfDay).apply()
            sp.edit().putInt("morning_minute", minute).apply()
            morningTime.summary = summary
            // The old alarm for this slot is cancelled; the new time is scheduled only while its
            // switch is on.
            cancelAlarms(AlarmReceiver.MORNING_ACTION, requireContext())
            // The stored switch value is read here with a default of true.
            if (sp.getBoolean("pref_key_notif_morning", true)) setDailyNotification(hourOfDay, minute, AlarmReceiver.MORNING_ACTION, context)
        } else if (dialogType.equals("evening", ignoreCase = true)) {
            sp.edit().putInt("evening_hour", hourOfDay).apply()
            sp.edit().putInt("evening_minute", minute).apply()
            eveningTime.summary = summary
            cancelAlarms(AlarmReceiver.EVENING_ACTION, requireContext())
            if (sp.getBoolean("pref_key_notif_evening", true)) setDailyNotification(hourOfDay, minute, AlarmReceiver.EVENING_ACTION, context)
        } else if (dialogType.equals("weekly", ignoreCase = true)) {
            sp.edit().putInt("weekly_hour", hourOfDay).apply()
            sp.edit().putInt("weekly_minute", minute).apply()
            weeklyTime.summary = "Sunday," + summary
            cancelAlarms(AlarmReceiver.WEEKEND_ACTION, requireContext())
            if (sp.getBoolean("pref_key_notif_weekend", true)) setWeeklyNotification(hourOfDay, minute, context)
        }
    }

    /**
     * Zero-pads hours and minutes below 10, so hour 7 and minute 5 give "at 07:05", and 19 and 30
     * give "at 19:30".
     */
    private fun summaryTime(hour: Int, minute: Int): String {
        return "at " + (if (hour < 10) "0$hour" else hour) +
                ':' +
                if (minute < 10) "0$minute" else minute
    }

}
