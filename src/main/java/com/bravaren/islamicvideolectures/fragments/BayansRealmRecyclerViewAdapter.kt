/*
 * Binds a Realm result set of Bayan lectures to list cards, each showing a title, a duration, a
 * line joining description, speaker and language, and a thumbnail. Speaker and language names come
 * from id-keyed caches filled once in the constructor, so binding never queries Realm for them.
 * Taps on the thumbnail or the menu icon are not handled here; they are posted to MainThreadBus as
 * events carrying the lecture's dmId. Callers configure the adapter through its setters before the
 * list is shown. setNoDropDowns must come before setItemViewType, and setLimitBayans must be
 * called, because the default limit of 0 shows no rows.
 */
package com.bravaren.islamicvideolectures.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.SparseArrayCompat
import com.annimon.stream.Stream
import com.squareup.picasso.Picasso
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.BayanPopupEvent
import com.bravaren.islamicvideolectures.events.EventPlayBayan
import com.bravaren.islamicvideolectures.models.Bayan
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.TextDrawable
import io.realm.Realm
import io.realm.RealmBasedRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.RealmViewHolder
import java.util.Random
import kotterknife.bindView

/**
 * videoCardLayout is the layout resource inflated for each new row, and setItemViewType can
 * replace it later.
 */
class BayansRealmRecyclerViewAdapter(
    private val mContext: Context, realmResults: RealmResults<Bayan>,
    private var videoCardLayout: Int, automaticUpdate: Boolean, animateIdType: Boolean,
    animateExtraColumnName: String
) : RealmBasedRecyclerViewAdapter<Bayan, BayansRealmRecyclerViewAdapter.ViewHolder>
    (mContext, realmResults, automaticUpdate, animateIdType, animateExtraColumnName) {

    fun setPlayListId(playListId: Int) {
        this.playListId = playListId
    }

    private var playListId: Int = 0

    /**
     * These caches are filled only in init, so languages or speakers added to Realm after the
     * adapter is built are not reflected.
     */
    private val languageSparseArrayCompat: SparseArrayCompat<String> = SparseArrayCompat()
    private val speakerSparseArrayCompat: SparseArrayCompat<String> = SparseArrayCompat()
    private val speakerImageSparseArrayCompat: SparseArrayCompat<String> = SparseArrayCompat()


    // Cache language and speaker names (and speaker images) by id for binding
    init {
        // The Realm instance is needed only while names are copied into the caches and is closed
        // right after, so the adapter keeps no Realm of its own open.
        val realm = Realm.getDefaultInstance()
        val languages = LanguageStorage.getAll(realm)
        Stream.of(languages)
            .forEach { language -> languageSparseArrayCompat.put(language.id, language.name) }
        val speakers = SpeakerStorage.getAll(realm)
        Stream.of(speakers).forEach { speaker ->
            speakerSparseArrayCompat.put(speaker.id, speaker.name)
            speakerImageSparseArrayCompat.put(speaker.id, speaker.imageUrl)
        }
        realm.close()
    }


    /**
     * With the default of 0, getItemCount reports no rows for non-empty results until
     * setLimitBayans is called.
     */
    private var limitBayans: Int = 0
    private var itemViewType: String? = null
    private var shuffleResults: Boolean = false
    private var noDropDowns: Boolean = false


    inner class ViewHolder(itemView: View) : RealmViewHolder(itemView) {

        val mTxtVideoTitle: TextView by bindView(R.id.txtVidTitle)
        val mTxtCatTitleVidViewVidPost: TextView by bindView(R.id.txtCatTitleVidViewVidPost)
        val mTxtVideoLength: TextView by bindView(R.id.txtVidLength)
        val mImgVideoThumb: ImageView by bindView(R.id.imgVidThumb)
        val mImgMenu: ImageView by bindView(R.id.imgMenu)

    }

    /**
     * Inflates whatever layout videoCardLayout holds at this moment, so a change made by
     * setItemViewType only affects holders created afterwards; attachToRoot is false so
     * RecyclerView attaches the view itself.
     */
    override fun onCreateRealmViewHolder(parent: ViewGroup, itemTypeOrdinal: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(videoCardLayout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindRealmViewHolder(holder: ViewHolder, position: Int) {
        var pos = position
        // Each bind picks a random row, so the same Bayan can appear several times and a row
        // changes when it is rebound. Empty results have no rows (see getItemCount), so nextInt
        // always gets a positive bound.
        if (shuffleResults) {
            val randomGenerator = Random()
            pos = randomGenerator.nextInt(realmResults.size)
        }
        val realmResult = realmResults.get(pos)!!

        holder.mTxtVideoTitle.text = realmResult.title

        holder.mTxtVideoLength.text = realmResult.formattedDurationTime()
        // Builds one line of the form description • speaker name • language name, looking up the
        // Bayan's speakerId and languageId in the two caches.
        holder.mTxtCatTitleVidViewVidPost.text = realmResult.formattedDescription() +
                " • " + speakerSparseArrayCompat.get(
            realmResult.speakerId
        ) + " • " + languageSparseArrayCompat.get(
            realmResult.languageId
        )


        // Listeners are set again on every bind, so a recycled holder posts the dmId of the Bayan
        // it currently shows, not the one it was first bound to.
        holder.mImgVideoThumb.setOnClickListener({
            MainThreadBus.getInstance().post(EventPlayBayan(realmResult.dmId))
        })

        // This default thumbnail address is built from the Bayan's dmId and is replaced below when
        // the Bayan has its own non-empty imageUrl.
        var imageUrl = "http://www.dailymotion.com/thumbnail/video/" + realmResult
            .dmId

        if (realmResult.imageUrl != null && !realmResult.imageUrl
                ?.isEmpty()!!
        ) {
            imageUrl = realmResult.imageUrl
        }

        // Show a text placeholder while the thumbnail loads
        Picasso.get()
            .load(imageUrl)
            .resize(500, 250)
            .centerCrop()
            .placeholder(TextDrawable("Loading..."))
            .into(holder.mImgVideoThumb)

        // With noDropDowns the menu icon is removed from the layout instead of getting a popup
        // listener.
        if (!noDropDowns) {
            holder.mImgMenu.setOnClickListener { view ->
                MainThreadBus.getInstance().post(
                    BayanPopupEvent(realmResult.dmId)
                )
            }
        } else
            holder.mImgMenu.visibility = View.GONE
    }

    fun shuffleResults(shuffle: Boolean) {
        shuffleResults = shuffle
    }

    fun setLimitBayans(limitBayans: Int) {
        this.limitBayans = limitBayans
    }

    // A limit of -1 shows all results
    override fun getItemCount(): Int {
        // Any value other than -1 is returned as is while there are results, even above their size
        // (VideoPlay's shuffled rows may repeat); with no results there is no row to bind.
        return if (this.limitBayans == -1 || realmResults.isEmpty()) {
            super.getItemCount()
        } else {
            limitBayans
        }
    }

    /**
     * Chooses the row layout. noDropDowns forces the playlist layout; otherwise "video" and
     * "playlist" are matched ignoring case, and any other value, for example "audio", falls back
     * to the video layout. The argument itself is not stored.
     */
    fun setItemViewType(itemViewType: String) {
        if (noDropDowns)
            videoCardLayout = R.layout.video_playlist_item
        else if (itemViewType.equals("video", true)) {
            videoCardLayout = R.layout.video_list_item
        } else if (itemViewType.equals("playlist", true)) {
            videoCardLayout = R.layout.video_playlist_item
        } else {
            videoCardLayout = R.layout.video_list_item
        }
    }

    /**
     * setItemViewType reads this flag, so it must be set first for the forced playlist layout to
     * apply; binding also reads it to hide the menu icon.
     */
    fun setNoDropDowns(noDropDowns: Boolean) {
        this.noDropDowns = noDropDowns
    }

}
