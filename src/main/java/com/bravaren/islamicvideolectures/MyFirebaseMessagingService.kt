/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. A message with a data payload is
 * stored as a bayan through BayansStorage, then shown as a custom notification from a background
 * coroutine. A refreshed token is posted to the main-thread event bus as EventSaveUserInfo, so
 * saving it is left to whoever subscribes.
 */
package com.bravaren.islamicvideolectures

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bravaren.islamicvideolectures.db.BayansStorage
import com.bravaren.islamicvideolectures.events.EventSaveUserInfo
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.NotificationUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {
    val tag = "FirebaseMessageService"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(tag, "Remove MSG: $remoteMessage")
        if (remoteMessage.data.isNotEmpty()) {
            // Fallback type: it stays if the "notifType" key is missing (the !! throws) or names
            // no enum constant (valueOf throws), since the catch swallows both.
            var notifType = NotificationUtil.NotificationType.BayanWithPicture
            try {
                notifType =
                    NotificationUtil.NotificationType.valueOf(remoteMessage.data["notifType"]!!)

            } catch (e: Exception) {
            }
            // Title and description are checked before anything is stored; if either is missing,
            // or the storage call returns null, no notification is shown.
            val desc = remoteMessage.data["description"] ?: return
            val title = remoteMessage.data["title"] ?: return
            val bayan = BayansStorage.addFromNotificationData(remoteMessage.data) ?: return

            // The notification is built in GlobalScope, not in a scope tied to this service's
            // lifecycle.
            GlobalScope.launch {
                NotificationUtil.customBayanNotification(
                    this@MyFirebaseMessagingService,
                    bayan,
                    notifType,
                    title,
                    desc
                )
            }
        } else if (remoteMessage.notification != null) {
            // A notification-only message produces just this log line.
            Log.d("MyFirebaseMessaging", "Message contains no data and notif body")
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.d(tag, "Refreshed token: $refreshedToken")
        MainThreadBus.getInstance().post(EventSaveUserInfo(refreshedToken))
    }
}
