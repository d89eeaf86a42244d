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
    val mAlarmManager = context
        .getSystemService(ALARM_SERVICE) as AlarmManager
    mAlarmManager.cancel(PendingIntent.getBroadcast(context, 0, Intent(context, AlarmReceiver::class.java).setAction(intentAction), PendingIntent.FLAG_UPDATE_CURRENT))
}


/**
 * Schedules a single exact alarm at the next occurrence of hour:minute for the given action.
 */
fun setDailyNotification(hour: Int, minute: Int, intentAction: String, context: Context?) {
    if (context == null) return

    // Clears the earlier alarm for this action first, so changing the time leaves only one
    // pending.
    cancellAlarms(intentAction, context)

    val am = context.getSystemService(ALARM_SERVICE) as AlarmManager
    //"pick a time"
    val c = Calendar.getInstance()
    // Seconds and milliseconds are zeroed so the alarm fires at the start of the minute.
    c.set(Calendar.MILLISECOND, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.HOUR_OF_DAY, hour)
    c.set(Calendar.MINUTE, minute)
    //if the time is passed, choose next day
    if (c.before(Calendar.getInstance())) {
        // A time already passed today moves to tomorrow, e.g. asking for 19:00 at 20:00 gives
        // 19:00 the next day.
        c.add(Calendar.DATE, 1)
    }

    val u = Intent(context, AlarmReceiver::class.java)
    // The chosen time travels with the broadcast so the receiver knows it.
    u.putExtra("hour", hour)
    u.putExtra("minute", minute)
    u.action = intentAction

    // Morning and evening share request code 0 but differ by action, so they stay separate
    // PendingIntents.
    val y = PendingIntent.getBroadcast(context, 0, u, PendingIntent.FLAG_UPDATE_CURRENT)
    // Fires once; nothing here repeats it.
    am.setExact(RTC_WAKEUP, c.timeInMillis, y)


    Log.d("Daily Alarm Status", "set at $c.toString()")

}


fun setWeeklyNotification(hour: Int, minute: Int, context: Context?) {
    if (context == null) return

    cancellAlarms("com.xoredge.bayanstube.weekendAction", context)

    val am = context.getSystemService(ALARM_SERVICE) as AlarmManager
    //"pick a time"
    val c = Calendar.getInstance()
    c.set(Calendar.MILLISECOND, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MINUTE, minute)
    c.set(Calendar.HOUR_OF_DAY, hour)
    // Picks the Sunday of the current week; a time already past moves to the next Sunday.
    c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
    if (c.before(Calendar.getInstance())) {
        c.add(Calendar.DATE, 7)
    }

    val u = Intent(context, AlarmReceiver::class.java)
    u.putExtra("hour", hour)
    u.putExtra("minute", minute)
    u.action = "com.xoredge.bayanstube.weekendAction"

    // Request code 1 keeps this apart from the daily alarms.
    val y = PendingIntent.getBroadcast(context, 1, u, PendingIntent.FLAG_UPDATE_CURRENT)
    // Repeats every 7 days (604,800,000 ms); inexact, so the system may shift delivery.
    am.setInexactRepeating(RTC_WAKEUP, c.timeInMillis, AlarmManager.INTERVAL_DAY * 7, y)


    Log.d("Weekly Alarm Status", "set at $c.toString()")

}


fun cancellAlarms(type: String, context: Context) {
    val am = context.getSystemService(ALARM_SERVICE) as AlarmManager
    // The PendingIntent that setDailyNotification or setWeeklyNotification made for this action
    val requestCode = if (type == "com.xoredge.bayanstube.weekendAction") 1 else 0
    am.cancel(PendingIntent.getBroadcast(context, requestCode, Intent(context, AlarmReceiver::class.java).setAction(type), PendingIntent.FLAG_UPDATE_CURRENT))
    Log.i("Alarm Status", "Cancelled all $type")
}

/**
 * Defaults are 7:00 morning, 19:00 evening and 8:00 weekly.
 */
fun setAlarmsFromPrefs(context: Context)
{
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

    // MORNING
    val morningAlarmTime = sharedPref.getInt("morning_hour", 7)
    val morningAlarmMinute = sharedPref.getInt("morning_minute", 0)
    // EVENING
    val eveningAlarmTime = sharedPref.getInt("evening_hour", 19)
    val eveningAlarmMinute = sharedPref.getInt("evening_minute", 0)
    // WEEKLY
    val weeklyAlarmTime = sharedPref.getInt("weekly_hour", 8)
    val weeklyAlarmMinute = sharedPref.getInt("weekly_minute", 0)

    // A missing key means the switch was never stored; the alarm is scheduled and the switch
    // recorded as on.
    val key1 = sharedPref.contains("pref_key_notif_morning")
    if ( !key1 )
    {
        setDailyNotification(morningAlarmTime, morningAlarmMinute, "com.xoredge.bayanstube.morningAlarm", context)
        sharedPref.edit().putBoolean("pref_key_notif_morning", true).apply()
    }

    val key2 = sharedPref.contains("pref_key_notif_evening")
    if ( !key2 )
    {
        setDailyNotification(eveningAlarmTime, eveningAlarmMinute, "com.xoredge.bayanstube.eveningAlarm", context)
        sharedPref.edit().putBoolean("pref_key_notif_evening", true).apply()
    }

    val key3 = sharedPref.contains("pref_key_notif_weekend")
    if ( !key3 )
    {
        setWeeklyNotification(weeklyAlarmTime, weeklyAlarmMinute, context)
        sharedPref.edit().putBoolean("pref_key_notif_weekend", true).apply()
    }

    // Every call reschedules each enabled alarm, replacing the pending one for the same action.
    val key1u = sharedPref.getBoolean("pref_key_notif_morning", true)
    if ( key1u )
        setDailyNotification(morningAlarmTime, morningAlarmMinute, "com.xoredge.bayanstube.morningAlarm", context)

    val key2u = sharedPref.getBoolean("pref_key_notif_evening", true)
    if ( key2u )
        setDailyNotification(eveningAlarmTime, eveningAlarmMinute, "com.xoredge.bayanstube.eveningAlarm", context)

    val key3u = sharedPref.getBoolean("pref_key_notif_weekend", true)
    if ( key3u )
        setWeeklyNotification(weeklyAlarmTime, weeklyAlarmMinute, context)

}
