/*
 * Posts app notifications on a single channel: bayan alerts with Play and Watch later actions, and
 * news alerts that open a link. createChannels registers the channel group and the channel, which
 * must exist on Android O and above before anything posted with CHANNEL_ID is shown. Each posting
 * method picks a random id and wraps its intents in PendingIntents. It then picks a style from a
 * picture it downloads synchronously, falling back when the download fails, and hands everything
 * to buildNotification for the shared settings before notifying. Both posting methods block the
 * calling thread while the picture loads.
 */
package com.bravaren.islamicvideolectures.utils

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.VideoActivity
import com.bravaren.islamicvideolectures.WatchlaterReceiver
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.models.Bayan
import io.realm.Realm
import java.util.Random

object NotificationUtil {
    /**
     * Every builder made by buildNotification posts to this channel id.
     */
    const val CHANNEL_ID = "com.bravaren.islamicvideolectures.ANDROID"
    const val CHANNEL_GROUP = "com.bravaren.islamicvideolectures.ANDROID"

    /**
     * Only BayanWithText takes the text style in customBayanNotification; BayanWithPicture and
     * CustomNews both go down the picture path there.
     */
    enum class NotificationType {
        BayanWithPicture, BayanWithText, CustomNews
    }

    /**
     * Below Android O there are no channels, so nothing happens. On newer versions, creating a
     * channel whose id already exists only updates its name and description, so repeated calls
     * still leave one channel under CHANNEL_ID.
     */
    fun createChannels(context: Context) {
        // we create our channels for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val androidChannelName = context.getString(R.string.channelgroup_bayans)
            val notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager

            val androidChannelGroup = NotificationChannelGroup(CHANNEL_GROUP, androidChannelName)
            notificationManager.createNotificationChannelGroup(androidChannelGroup)

            val androidGroupName = context.getString(R.string.channel_newbayans)
            val androidGroupDescription = context.getString(R.string.channel_newbayans_descr)
            val androidNotificationChannel = NotificationChannel(CHANNEL_ID, androidGroupName, NotificationManager.IMPORTANCE_DEFAULT)
            androidNotificationChannel.description = androidGroupDescription

            val andGroupName = context.getString(R.string.channel_newbayans)
            val andGroupDescription = context.getString(R.string.channel_newbayans_descr)

            val andNotChannel = NotificationChannel(CHANNEL_ID, andGroupName, NotificationManager.IMPORTANCE_DEFAULT)
            andNotChannel.description = andGroupDescription

            val notificationChannels: List<NotificationChannel> = listOf(
                andNotChannel,
                androidNotificationChannel)
            notificationManager.createNotificationChannels(notificationChannels)
        }
    }

    /**
     * Fills in what both posting methods share: channel, launcher small icon, the given large
     * icon, tap intent, auto-cancel so a tap dismisses the notification, and the default
     * notification sound. Priority and sound set here act only below Android O; from O on, the
     * channel's importance and sound apply. Callers add title, text and actions to the returned
     * builder.
     */
    fun buildNotification(context: Context,
                          intent: PendingIntent?,
                          notificationStyle: NotificationCompat.Style,
                          largeIcon: Bitmap
    ) : NotificationCompat.Builder {

        val notificationBuilder = NotificationCompat.Builder(
            context, CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        notificationBuilder.setStyle(notificationStyle)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setLargeIcon(largeIcon)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(intent)
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        return notificationBuilder
    }

    /**
     * This method will be called for popping Bayan notifications.
     * Nothing is shown when a favorite speaker is set and the bayan is by another speaker.
     * @param context
     * @param bayan
     * @param notificationType
     * @param title
     * @param description
     */
    fun customBayanNotification(context: Context,
                                bayan: Bayan,
                                notificationType: NotificationType,
                                title: String,
                                description : String){

        // The Realm is closed before the skip check, so both the early return and the posting path
        // leave it closed.
        val realm = Realm.getDefaultInstance()
        val favSpeaker = SpeakerStorage.getFavorite(context, realm)
        // A null favorite means no filtering, so every bayan is posted.
        var skipSpeaker = false
        if (favSpeaker != null) {
            if (favSpeaker.id != bayan.speakerId){
                skipSpeaker = true
            }
        }
        realm.close()
        if (skipSpeaker) {
            return
        }
        //Create an Intent for the activity in your app
        val notifId = Random().nextInt()
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("bayan_id", bayan.dmId)
        intent.putExtra("notif_id", notifId)
        // Extras do not count when PendingIntents are matched, so the notification id is the
        // request code: each notification keeps its own bayan.
        val bayanPendingIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val watchLaterIntent = Intent(context, WatchlaterReceiver::class.java)
        watchLaterIntent.putExtra("bayan_id", bayan.dmId)
        watchLaterIntent.putExtra("notif_id", notifId)
        // The notification id as request code again keeps each notification's bayan.
        val watchLaterPendingIntent = PendingIntent.getBroadcast(context,notifId, watchLaterIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val icon = BitmapFactory.decodeResource(context.resources,
            R.mipmap.ic_launcher)
        var style: NotificationCompat.Style
        // For a description "Tafsir" the summary is "Tafsir", a line break, then "Duration: "
        // followed by whatever formattedDurationTime returns.
        val summary = description + "\n" + "Duration: ${bayan.formattedDurationTime()}"
        if (notificationType == NotificationType.BayanWithText) {
            style = NotificationCompat.BigTextStyle().run {
                bigText(description)
                setSummaryText(summary)
                setBigContentTitle(title)}

        }else{
            val imageUrl = bayan.imageUrl
            // A null bitmap fails on bitmap.height and reaches the catch, as does a bitmap under 2
            // pixels on a side such as 1x1. Every such failure falls back to InboxStyle carrying
            // only the summary.
            try {
                val imageLoader: ImageLoader = ImageLoader.getInstance()
                val config = ImageLoaderConfiguration.Builder(context).build()
                // init runs on each call because this path builds its own configuration before
                // loading.
                imageLoader.init(config)
                val bitmap = imageLoader.loadImageSync(imageUrl)
                if (bitmap.height >= 2 && bitmap.width >= 2) {
                    style = NotificationCompat.BigPictureStyle().run {
                        bigPicture(bitmap)
                        setSummaryText(summary)
                    }
                }else{
                    throw Exception("Image downloading problem")
                }
            } catch (e: Exception) {
                Log.e("NotificationUtil", "Error getting pic ${e.message}")
                style = NotificationCompat.InboxStyle().run {
                    setSummaryText(summary)
                }
            }
        }

        // The bayan PendingIntent serves as the tap action here and again as Play below.
        val notificationBuilder = buildNotification(context, bayanPendingIntent, style, icon)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(description)

        // Same context, request code and intent as bayanPendingIntent, so Play resolves to that
        // same PendingIntent.
        notificationBuilder.addAction(android.R.drawable.ic_media_play, "Play", PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(android.R.drawable.ic_menu_recent_history, "Watch later", watchLaterPendingIntent)

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notifId, notificationBuilder.build())
    }

    /**
     * This method will be called for various other notifications
     * @param context
     * @param link
     * @param urlBigPicture
     * @param firebaseTitle
     * @param firebaseContent
     * @param bigText
     */
    fun customNewsNotification(context: Context,
                               link: String,
                               urlBigPicture: String,
                               firebaseTitle: String,
                               firebaseContent : String,
                               bigText: String){
        //Create an Intent for the activity in your app
        val notifId = Random().nextInt()
        // ACTION_VIEW with the link as data lets any app that handles that link open it.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.putExtra("notif_id", notifId)
        intent.data = Uri.parse(link)
        // The request code is 0 for every news notification, but intent data counts in matching.
        // Notifications with different links keep separate PendingIntents. Ones with the same link
        // share one, whose notif_id FLAG_UPDATE_CURRENT sets to the newest value.
        val linkPendingIntent = PendingIntent.getActivity(context,
            0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val icon = BitmapFactory.decodeResource(context.resources,
            R.mipmap.ic_launcher)


        // Loading, style choice and posting sit in one try, so any exception ends the method after
        // a log line.
        try{
            val imageLoader: ImageLoader = ImageLoader.getInstance()
            val config = ImageLoaderConfiguration.Builder(context).build()
            imageLoader.init(config)
            val bitmap = imageLoader.loadImageSync(urlBigPicture)
            val style: NotificationCompat.Style
            // A picture that can't be loaded gives a null bitmap, which throws here and lands in
            // the catch: that only logs, so no news notification is posted then.
            if (bitmap.byteCount > 1) {
                style = NotificationCompat.BigPictureStyle().run {
                    setBigContentTitle(firebaseTitle)
                    bigPicture(bitmap)
                }
            }else{
                style = NotificationCompat.BigTextStyle().run {
                    setBigContentTitle(firebaseTitle)
                    // The explicit receiver sends the call to the style's bigText method rather
                    // than to the String parameter of the same name.
                    this.bigText(firebaseContent)
                }
            }

            // No content title or text is set on this builder; what the expanded notification
            // shows comes from the style's big title and its picture or text.
            val notificationBuilder = buildNotification(context, linkPendingIntent, style, icon)

            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(notifId, notificationBuilder.build())

        } catch (e: Exception) {
            Log.e("customNewsNotification", "Error news notif${e.message}")
        }

    }
}
