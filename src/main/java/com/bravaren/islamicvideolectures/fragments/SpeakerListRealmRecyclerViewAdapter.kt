package com.bravaren.islamicvideolectures.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.squareup.picasso.Picasso
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.events.EventRealmDashboardClicked
import com.bravaren.islamicvideolectures.models.RealmDashboardItem
import com.bravaren.islamicvideolectures.models.Speaker
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import com.bravaren.islamicvideolectures.utils.TextDrawable

import io.realm.Realm
import io.realm.RealmBasedRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.RealmViewHolder

/**
 * RealmBasedRecyclerViewAdapter that takes realm Speakers and displays them in CardViews in a RecyclerView.
 */
class SpeakerListRealmRecyclerViewAdapter(context: Context, private val realm: Realm, realmResults: RealmResults<Speaker>, automaticUpdate: Boolean, animateIdType: Boolean, animateExtraColumnName: String) : RealmBasedRecyclerViewAdapter<Speaker, SpeakerListRealmRecyclerViewAdapter.ViewHolder>(context, realmResults, automaticUpdate, animateIdType, animateExtraColumnName) {
    /**
     * Every view type is inflated from the same speaker_view layout.
     */
    override fun onCreateRealmViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.speaker_view, parent, false)
        return ViewHolder(v)
    }

    override fun onBindRealmViewHolder(viewHolder: ViewHolder, position: Int) {
        // If the row has no object, binding stops and the recycled holder keeps its earlier
        // contents.
        val realmPSpeaker = realmResults[position] ?: return

        viewHolder.mTextView.text = realmPSpeaker.name
        // Picasso is only called for a non-empty URL. The "Loading..." text shows until the image
        // arrives, resized and center-cropped to 200x200.
        if (realmPSpeaker.imageUrl != null && realmPSpeaker.imageUrl!!.isNotEmpty()) {
            Picasso.get()
                .load(realmPSpeaker.imageUrl)
                .placeholder(TextDrawable("Loading..."))
                .resize(200, 200)
                .centerCrop()
                .into(viewHolder.mImgView)
        } else {
            // A recycled row drops the previous speaker's picture and any load still pending.
            Picasso.get().cancelRequest(viewHolder.mImgView)
            viewHolder.mImgView.setImageDrawable(null)
        }
        // For example, a lectureCount of 12 gives "12 lectures". There is no singular form.
        viewHolder.mText_VidCount.text = realmPSpeaker.lectureCount.toString() + " lectures"
        // Every speaker's languageId must resolve in this Realm, or the !! throws.
        viewHolder.mText_language.text = LanguageStorage.getById(realmPSpeaker.languageId, realm)!!.name

        // Subscribers on the main-thread bus receive the speaker as a RealmDashboardItem.
        viewHolder.itemView.setOnClickListener { view -> MainThreadBus.getInstance().post(EventRealmDashboardClicked(realmPSpeaker as RealmDashboardItem)) }
    }

    inner class ViewHolder(val mView: View) : RealmViewHolder(mView) {
        val mCard: CardView = mView.findViewById<View>(R.id.card_view) as CardView
        val mTextView: TextView = mView.findViewById<View>(R.id.text_view) as TextView
        val mText_VidCount: TextView = mView.findViewById<View>(R.id.text_video_count) as TextView
        val mImgView: ImageView = mView.findViewById<View>(R.id.image_view) as ImageView
        val mText_language: TextView = mView.findViewById<View>(R.id.text_language) as TextView

        /**
         * Appends the displayed name, for logging.
         */
        override fun toString(): String {
            return super.toString() + " '" + mTextView.text + "'"
        }
    }
}
