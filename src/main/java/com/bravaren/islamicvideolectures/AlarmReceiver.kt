/*
 * Handles scheduled notification broadcasts by checking that the current hour matches the hour
 * carried in the intent. On a mismatch it only schedules the next alarm. On a match it picks a
 * random bayan, from the favorite speaker if one exists, and copies it out of Realm before closing
 * the realm. It then posts a picture notification from a coroutine, with the title chosen by the
 * intent's action.
 */
package com.bravaren.islamicvideolectures

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.bravaren.islamicvideolectures.db.BayansStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.utils.NotificationUtil
import com.bravaren.islamicvideolectures.utils.setDailyNotification
import com.bravaren.islamicvideolectures.utils.setWeeklyNotification

import io.realm.Realm

import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras default to 0, so an intent without "hour" passes the check only during
        // the midnight hour.
        val hour = intent.getIntExtra("hour", 0)
        val minute = intent.getIntExtra("minute", 0)

        val calendar = Calendar.getInstance()
        val calHour = calendar.get(Calendar.HOUR_OF_DAY)

        // Fired outside the scheduled hour: only reschedule, don't notify
        if (calHour != hour) {
            setNextAlarm(context, intent.action!!, hour, minute)
            return
        }

        // On this matching-hour path nothing is rescheduled, and an action matching none of the
        // three constants posts nothing.
        when (intent.action) {
            MORNING_ACTION -> showNotification(context, "Morning Bayan")
            EVENING_ACTION -> showNotification(context, "Evening Bayan")
            WEEKEND_ACTION -> showNotification(context, "Weekend Bayan")
        }
    }

    private fun setNextAlarm(
        context: Context, action: String, hour: Int, minute: Int
    ) {
        // Weekend alarms repeat weekly, while any other action goes to the daily scheduler
        // together with the action string.
        if (action == WEEKEND_ACTION) setWeeklyNotification(hour, minute, context)
        else setDailyNotification(hour, minute, action, context)
    }

    private fun showNotification(context: Context, title: String) {
        var title = title
        val realm = Realm.getDefaultInstance()
        val speaker = SpeakerStorage.getFavorite(context, realm)
        val bayanResult: Bayan?
        if (speaker != null) {
            // With a favorite speaker, "Morning Bayan" becomes, for example, "Morning Bayan - "
            // followed by the speaker's name.
            title = "$title - " + speaker.name
            bayanResult = BayansStorage.getRandomBayansBySpeaker(speaker.id, realm)
        } else bayanResult = BayansStorage.getRandomBayan(realm)

        // When no bayan is found, the realm is still closed and no notification is shown.
        if (bayanResult == null) {
            realm.close()
            return
        }

        Log.d("Alarm", title)
        // Copying detaches the object so it stays readable after the realm closes and inside the
        // coroutine.
        val bayan = realm.copyFromRealm(bayanResult)
        realm.close()

        GlobalScope.launch {
            NotificationUtil.customBayanNotification(
                context,
                bayan,
                NotificationUtil.NotificationType.BayanWithPicture,
                title,
                bayan.title
            )
        }
    }

    companion object {

        const val MORNING_ACTION = "com.xoredge.bayanstube.morningAlarm"
        const val EVENING_ACTION = "com.xoredge.bayanstube.eveningAlarm"
        const val WEEKEND_ACTION = "com.xoredge.bayanstube.weekendAction"

        const val Pref_Morning = "pref_key_notif_morning"
        const val Pref_Evening = "pref_key_notif_evening"
        const val Pref_Weekend = "pref_key_notif_weekend"
    }
}
