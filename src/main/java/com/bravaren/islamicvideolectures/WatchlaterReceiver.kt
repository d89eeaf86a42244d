/*
 * Handles a broadcast carrying a lecture id in "bayan_id". It adds that lecture to the playlist
 * with id 1, confirms with a toast, and then cancels the notification named by "notif_id".
 */
package com.bravaren.islamicvideolectures

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import io.realm.Realm

class WatchlaterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val bayanId = intent.getStringExtra("bayan_id")
        // A missing extra throws here. An empty id skips the add, but the notification is still
        // cancelled.
        if (bayanId!!.isNotEmpty()) {
            val realm = Realm.getDefaultInstance()
            PlaylistStorage.addBayanToPlaylist(bayanId, 1, realm)
            realm.close()
            Toast.makeText(context, "Added to watch later", Toast.LENGTH_LONG).show()
        }

        //Cancel the notification to remove it
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The default of -1 applies when no notification id was sent.
        notificationManager.cancel(intent.getIntExtra("notif_id", -1))
    }

    companion object {
        var WATCH_LATER = "com.xoredge.bayanstube.watch_later"
    }
}
