/*
 * Broadcast receiver that, on any intent it receives, schedules alarms again from the values
 * stored in preferences.
 */
package com.bravaren.islamicvideolectures.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReset extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmUtilsKt.setAlarmsFromPrefs(context);
    }
}
