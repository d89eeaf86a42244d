/*
 * Exercises the app's notification paths under Robolectric: the alarm receiver either posting a
 * bayan of the favourite speaker or only re-arming itself, the boot receiver re-arming alarms from
 * preferences, the messaging service storing and posting pushed bayans and forwarding new tokens,
 * the watch-later action of a notification, and the news notification. Each result is read back
 * from the shadows of the system NotificationManager and AlarmManager. Those shadows show what the
 * code handed to the system, not what is drawn. Most tests start with close(firstRun()), so the
 * synced speakers and bayans are in Realm before the receivers look them up.
 */
package com.bravaren.islamicvideolectures

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.PlaylistStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.EventSaveUserInfo
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.AlarmReset
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.NotificationUtil
import com.google.firebase.messaging.RemoteMessage
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

class NotificationTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use fetches the service from context again.
     */
    private val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private fun posted() = shadowOf(manager).allNotifications
    private fun alarms() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    /**
     * Read once, when the test instance is built; sending it as the "hour" extra makes an alarm
     * look as if it fired at its own hour.
     */
    private val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    /**
     * A missing title does not throw: Kotlin's toString on a null CharSequence gives "null", which
     * simply fails the comparison.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun alarmAtItsHourNotifiesABayanOfTheFavouriteSpeaker() {
        close(firstRun())
        // Makes speaker 2 the favourite; the title below names that speaker, so the receiver chose
        // its bayan from this preference.
        prefs.edit().putInt("pref_key_favorite_speaker", 2).commit()
        // The hour matches the current one, which is the case that notifies; the next test sends
        // another hour, and nothing is posted.
        AlarmReceiver().onReceive(context, Intent(AlarmReceiver.MORNING_ACTION).putExtra("hour", hour))
        // Polls rather than asserting at once, so a notification posted after onReceive returns is
        // still seen.
        waitFor { posted().isNotEmpty() }
        val notification = posted().single()
        assertEquals("Morning Bayan - Scholar Two", notification.title())
        // Either of two titles passes, since the bayan is picked at random among that speaker's
        // bayans.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() in setOf("The meaning of prayer", "Returning to Allah"))
    }

    @Test
    fun alarmAtAnotherHourOnlyReschedulesAndBootRearmsEveryAlarm() {
        close(firstRun())
        val scheduled = alarms().size
        // Wraps within 0..23, e.g. at hour 23 this gives 0.
        val other = (hour + 1) % 24
        AlarmReceiver().onReceive(context, Intent(AlarmReceiver.EVENING_ACTION).putExtra("hour", other).putExtra("minute", 5))
        idle()
        // Absence can't be polled for, so idling plus a fixed pause gives pending work time to
        // post before the check.
        Thread.sleep(300)
        assertTrue(posted().isEmpty())
        val evening = alarms().filter { shadowOf(it.operation).savedIntent.action == AlarmReceiver.EVENING_ACTION }
        // Exactly one evening alarm remains, carrying the hour it was received with, so the
        // receiver re-armed itself for the same time.
        assertEquals(listOf(other), evening.map { shadowOf(it.operation).savedIntent.getIntExtra("hour", -1) })
        // The total is unchanged, so the re-armed alarm replaced the old one instead of adding a
        // second.
        assertEquals(scheduled, alarms().size)

        // After clear, morning and weekend have no stored switch; boot still arms them below, so
        // an unset switch counts as on.
        prefs.edit().clear().putBoolean(AlarmReceiver.Pref_Evening, false).putInt("weekly_hour", 9).commit()
        // Cancels every alarm first so that only what AlarmReset schedules is left.
        alarms().forEach { (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it.operation) }
        AlarmReset().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val actions = alarms().map { shadowOf(it.operation).savedIntent }
        assertEquals(setOf(AlarmReceiver.MORNING_ACTION, AlarmReceiver.WEEKEND_ACTION), actions.map { it.action }.toSet())
        assertEquals(9, actions.first { it.action == AlarmReceiver.WEEKEND_ACTION }.getIntExtra("hour", -1))
        // Every re-armed alarm lies in the future, even one whose hour has already passed today.
        assertTrue(alarms().all { it.triggerAtMs > System.currentTimeMillis() })
    }

    /**
     * Map plus keeps the right side on a clash, so an extra "dmId" replaces push1; "duration" 125
     * seconds gives the 02:05 checked below.
     */
    private fun payload(vararg extra: Pair<String, String>) = RemoteMessage.Builder("sender@fcm.example").setData(mapOf(
        "dmId" to "push1", "title" to "Pushed bayan", "description" to "Fresh", "categoryId" to "2", "duration" to "125",
        "views" to "10", "order" to "0", "speakerId" to "3", "languageId" to "2") + extra).build()

    @Test
    fun pushMessagesAreStoredAndNotifiedAndTokensPosted() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(payload("notifType" to "BayanWithText"))
        waitFor { posted().isNotEmpty() }
        assertEquals("Pushed bayan", realm.where(Bayan::class.java).equalTo("dmId", "push1").findFirst()!!.title)
        val notification = posted().single()
        assertEquals("Pushed bayan", notification.title())
        // 125 s is 2 × 60 + 5, formatted as 02:05 and put on a new line after the description.
        assertEquals("Fresh\nDuration: 02:05", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        assertEquals("androidx.core.app.NotificationCompat\$BigTextStyle", notification.extras.getString("androidx.core.app.extra.COMPAT_TEMPLATE"))
        // Each notification plays, and saves for later, its own bayan.
        service.onMessageReceived(payload("dmId" to "push4", "notifType" to "BayanWithText"))
        waitFor { posted().size == 2 }
        // Compared as sets, since the order in which the two are posted is not checked.
        assertEquals(setOf("push1", "push4"), posted().map { shadowOf(it.contentIntent).savedIntent.getStringExtra("bayan_id") }.toSet())
        assertEquals(setOf("push1", "push4"), posted().map { shadowOf(it.actions[1].actionIntent).savedIntent.getStringExtra("bayan_id") }.toSet())

        // Without a title or the numeric fields, nothing is stored for push2 and nothing is
        // posted.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.example").setData(mapOf("dmId" to "push2", "description" to "No title")).build())
        SpeakerStorage.addSpeakers(listOf(Speaker(1, "Scholar One", LanguageStorage.UrduID, null)), realm)
        prefs.edit().putInt("pref_key_favorite_speaker", 1).commit()
        // push3 has no notifType and its speaker 3 is not the favourite 1; it is stored, yet the
        // count of 2 below shows nothing was posted.
        service.onMessageReceived(payload("dmId" to "push3"))
        idle()
        Thread.sleep(300)
        assertEquals(0, realm.where(Bayan::class.java).equalTo("dmId", "push2").count())
        assertEquals(1, realm.where(Bayan::class.java).equalTo("dmId", "push3").count())
        assertEquals(2, posted().size)

        val tokens = mutableListOf<String>()
        // Otto finds the @Subscribe method on this anonymous object's class.
        val listener = object {
            @Subscribe
            fun saved(event: EventSaveUserInfo) {
                tokens.add(event.token)
            }
        }
        MainThreadBus.getInstance().register(listener)
        service.onNewToken("token-1")
        // The listener is gone before the assertion, so the event must reach it while onNewToken
        // is still running.
        MainThreadBus.getInstance().unregister(listener)
        assertEquals(listOf("token-1"), tokens)
    }

    @Test
    fun watchLaterFromANotificationAddsTheBayanAndRemovesTheNotification() {
        PlaylistStorage.createWatchLater(realm)
        // Posts notification 7 so that the receiver has something to cancel through the "notif_id"
        // extra.
        manager.notify(7, Notification.Builder(context, NotificationUtil.CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).build())
        WatchlaterReceiver().onReceive(context, Intent().putExtra("bayan_id", "x7a0004").putExtra("notif_id", 7))
        assertEquals(listOf("x7a0004"), PlaylistStorage.getWatchLater(realm)!!.bayanDmIds.map { it.value })
        assertTrue(posted().isEmpty())
        assertEquals("Added to watch later", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newsNotificationShowsItsPictureAndOpensTheLinkButNeedsThePicture() {
        val picture = File.createTempFile("news", ".png").apply { deleteOnExit() }
        // Writes a real 40×20 PNG so that the file URI handed over below resolves to an image.
        picture.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        NotificationUtil.customNewsNotification(context, "https://news.example/1", "file://" + picture.absolutePath, "News", "Body", "Big")
        val news = posted().single()
        assertTrue(news.extras.containsKey(Notification.EXTRA_PICTURE))
        assertEquals("https://news.example/1", shadowOf(news.contentIntent).savedIntent.dataString)

        // The picture file does not exist, and the count staying at 1 shows that nothing is posted
        // without it.
        NotificationUtil.customNewsNotification(context, "https://news.example/2", "file:///missing/picture.png", "News", "Body", "Big")
        assertEquals(1, posted().size)
    }
}
