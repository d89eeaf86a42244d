/*
 * Binds each Speaker in a Realm result set to a speaker_view card showing the name, a picture, the
 * lecture count and the language name. The language name is looked up in the Realm passed to the
 * constructor, so that instance must stay open for as long as rows are bound. A tap on a row posts
 * EventRealmDashboardClicked carrying that row's speaker on MainThreadBus.
 */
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
     * Every view type inflates the same speaker_view layout.
     */
    override fun onCreateRealmViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.speaker_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindRealmViewHolder(viewHolder: ViewHolder, position: Int) {
        // A null element skips binding entirely, so a recycled holder keeps the previous speaker's
        // content.
        val speaker = realmResults[position] ?: return

        viewHolder.mTextView.text = speaker.name
        if (speaker.imageUrl != null && speaker.imageUrl!!.isNotEmpty()) {
            // Picasso fetches the image, shows a "Loading..." text placeholder meanwhile, and
            // scales it to a 200 by 200 center crop.
            Picasso.get()
                .load(speaker.imageUrl)
                .placeholder(TextDrawable("Loading..."))
                .resize(200, 200)
                .centerCrop()
                .into(viewHolder.mImgView)
        } else {
            // A recycled row drops the previous speaker's picture and any load still pending.
            Picasso.get().cancelRequest(viewHolder.mImgView)
            viewHolder.mImgView.setImageDrawable(null)
        }
        // A count of 12 shows "12 lectures"; no singular form is used, so 1 shows "1 lectures".
        viewHolder.mTextVidCount.text = speaker.lectureCount.toString() + " lectures"
        // Throws NullPointerException when no language has the speaker's languageId.
        viewHolder.mTextLanguage.text = LanguageStorage.getById(speaker.languageId, realm)!!.name

        // The listener is set again on every bind, so a recycled row posts the speaker it
        // currently shows.
        viewHolder.itemView.setOnClickListener { view -> MainThreadBus.getInstance().post(EventRealmDashboardClicked(speaker)) }
    }

    /**
     * Each view is looked up once when the holder is created and is reused on every later bind.
     */
    inner class ViewHolder(val mView: View) : RealmViewHolder(mView) {
        val mCard: CardView = mView.findViewById(R.id.card_view)
        val mTextView: TextView = mView.findViewById(R.id.text_view)
        val mTextVidCount: TextView = mView.findViewById(R.id.text_video_count)
        val mImgView: ImageView = mView.findViewById(R.id.image_view)
        val mTextLanguage: TextView = mView.findViewById(R.id.text_language)

        /**
         * Appends the name currently shown, in quotes, to the default description.
         */
        override fun toString(): String {
            return super.toString() + " '" + mTextView.text + "'"
        }
    }
}
