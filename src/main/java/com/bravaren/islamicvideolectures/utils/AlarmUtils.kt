/*
 * Schedules and cancels broadcast alarms to AlarmReceiver for morning and evening daily reminders
 * and a weekly Sunday reminder. Each alarm is keyed by its PendingIntent: request code 0 plus the
 * action for daily alarms, and request code 1 plus the weekend action for the weekly one. Every
 * scheduling call cancels the matching PendingIntent first, so calling it again replaces the alarm
 * instead of adding a second one. setAlarmsFromPrefs reads times and on/off flags from default
 * SharedPreferences, turns each reminder on when its flag is missing, and then schedules whichever
 * reminders are on.
 */
package com.bravaren.islamicvideolectures.utils

import android.app.AlarmManager
import android.app.AlarmManager.RTC_WAKEUP
import android.app.PendingIntent
import android.content.Context
import android.content.Context.ALARM_SERVICE
import android.content.Intent
import android.util.Log

import androidx.preference.PreferenceManager

import com.bravaren.islamicvideolectures.AlarmReceiver

import java.util.Calendar

fun cancelDailyNotification(context: Context?, intentAction: String) {
    if (context == null) return
    val alarmManager = context
        .getSystemService(ALARM_SERVICE) as AlarmManager
    // Request code 0 with this action matches the PendingIntent that setDailyNotification builds,
    // so only that daily alarm is removed.
    alarmManager.cancel(PendingIntent.getBroadcast(context, 0, Intent(context, AlarmReceiver::class.java).setAction(intentAction), PendingIntent.FLAG_UPDATE_CURRENT))
}


fun setDailyNotification(hour: Int, minute: Int, intentAction: String, context: Context?) {
    if (context == null) return

    // Because of this cancel, a repeated call with a new time replaces the old alarm.
    cancelAlarms(intentAction, context)

    val alarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
    //"pick a time"
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.MILLISECOND, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.HOUR_OF_DAY, hour)
    calendar.set(Calendar.MINUTE, minute)
    //if the time is passed, choose next day
    if (calendar.before(Calendar.getInstance())) {
        // Example: with hour 7 and minute 0 at 08:30, today's 07:00 has passed, so the alarm is
        // set for 07:00 tomorrow.
        calendar.add(Calendar.DATE, 1)
    }

    val intent = Intent(context, AlarmReceiver::class.java)
    intent.putExtra("hour", hour)
    intent.putExtra("minute", minute)
    intent.action = intentAction

    // Morning and evening both use request code 0, but their actions differ, so they get separate
    // PendingIntents and neither replaces the other. Intent matching ignores extras, so a changed
    // hour or minute still updates the same PendingIntent.
    val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    // setExact fires once and has no repeat interval.
    alarmManager.setExact(RTC_WAKEUP, calendar.timeInMillis, pendingIntent)


    Log.d("Daily Alarm Status", "set at $calendar.toString()")

}


fun setWeeklyNotification(hour: Int, minute: Int, context: Context?) {
    if (context == null) return

    cancelAlarms(AlarmReceiver.WEEKEND_ACTION, context)

    val alarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
    //"pick a time"
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.MILLISECOND, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MINUTE, minute)
    calendar.set(Calendar.HOUR_OF_DAY, hour)
    // Picks the Sunday of the current week; a time already past moves to the next Sunday.
    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
    if (calendar.before(Calendar.getInstance())) {
        calendar.add(Calendar.DATE, 7)
    }

    val intent = Intent(context, AlarmReceiver::class.java)
    intent.putExtra("hour", hour)
    intent.putExtra("minute", minute)
    intent.action = AlarmReceiver.WEEKEND_ACTION

    val pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    // Repeats roughly every seven days from the first trigger, and the system may shift the exact
    // delivery time.
    alarmManager.setInexactRepeating(RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY * 7, pendingIntent)


    Log.d("Weekly Alarm Status", "set at $calendar.toString()")

}


fun cancelAlarms(type: String, context: Context) {
    val alarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
    // The PendingIntent that setDailyNotification or setWeeklyNotification made for this action
    val requestCode = if (type == AlarmReceiver.WEEKEND_ACTION) 1 else 0
    alarmManager.cancel(PendingIntent.getBroadcast(context, requestCode, Intent(context, AlarmReceiver::class.java).setAction(type), PendingIntent.FLAG_UPDATE_CURRENT))
    Log.i("Alarm Status", "Cancelled all $type")
}

/**
 * Default times are 07:00 for morning, 19:00 for evening, and 08:00 on Sunday for weekly.
 */
fun setAlarmsFromPrefs(context: Context)
{
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

    // MORNING
    val morningAlarmHour = sharedPref.getInt("morning_hour", 7)
    val morningAlarmMinute = sharedPref.getInt("morning_minute", 0)
    // EVENING
    val eveningAlarmHour = sharedPref.getInt("evening_hour", 19)
    val eveningAlarmMinute = sharedPref.getInt("evening_minute", 0)
    // WEEKLY
    val weeklyAlarmHour = sharedPref.getInt("weekly_hour", 8)
    val weeklyAlarmMinute = sharedPref.getInt("weekly_minute", 0)

    // A missing flag means this reminder was never configured, so it is scheduled and marked on.
    if ( !sharedPref.contains("pref_key_notif_morning") )
    {
        setDailyNotification(morningAlarmHour, morningAlarmMinute, AlarmReceiver.MORNING_ACTION, context)
        sharedPref.edit().putBoolean("pref_key_notif_morning", true).apply()
    }

    if ( !sharedPref.contains("pref_key_notif_evening") )
    {
        setDailyNotification(eveningAlarmHour, eveningAlarmMinute, AlarmReceiver.EVENING_ACTION, context)
        sharedPref.edit().putBoolean("pref_key_notif_evening", true).apply()
    }

    if ( !sharedPref.contains("pref_key_notif_weekend") )
    {
        setWeeklyNotification(weeklyAlarmHour, weeklyAlarmMinute, context)
        sharedPref.edit().putBoolean("pref_key_notif_weekend", true).apply()
    }

    // On the first run this schedules the morning alarm a second time, which leaves one alarm
    // because setDailyNotification cancels first. A flag the user set to false skips scheduling,
    // but an alarm that already exists is not cancelled here.
    if ( sharedPref.getBoolean("pref_key_notif_morning", true) )
        setDailyNotification(morningAlarmHour, morningAlarmMinute, AlarmReceiver.MORNING_ACTION, context)

    if ( sharedPref.getBoolean("pref_key_notif_evening", true) )
        setDailyNotification(eveningAlarmHour, eveningAlarmMinute, AlarmReceiver.EVENING_ACTION, context)

    if ( sharedPref.getBoolean("pref_key_notif_weekend", true) )
        setWeeklyNotification(weeklyAlarmHour, weeklyAlarmMinute, context)

}
