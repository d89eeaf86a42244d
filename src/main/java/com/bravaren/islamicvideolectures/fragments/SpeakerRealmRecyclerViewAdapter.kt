/*
 * Binds each Speaker of a Realm query result to a card inflated from category_view, showing its
 * name, a lecture count joined with its language name, and a picture. The Realm passed in is used
 * only to look up that language while binding. A tap on the picture is posted as an
 * EventRealmDashboardClicked on the main-thread bus.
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

import io.realm.Realm
import io.realm.RealmBasedRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.RealmViewHolder

class SpeakerRealmRecyclerViewAdapter(context: Context, private val realm: Realm,
                                               realmResults: RealmResults<Speaker>,
                                               automaticUpdate: Boolean,
                                               animateIdType: Boolean,
                                               animateExtraColumnName: String) //need to pass animateExtraColumnName
    : RealmBasedRecyclerViewAdapter<Speaker, SpeakerRealmRecyclerViewAdapter.ViewHolder>(
        context,
        realmResults, automaticUpdate, animateIdType, animateExtraColumnName) {

    override fun onCreateRealmViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.category_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindRealmViewHolder(viewHolder: ViewHolder, position: Int) {
        val speaker = realmResults[position]
        viewHolder.mTextView.text = speaker.name

        // A non-empty URL is loaded, resized to 200 by 200 pixels and center-cropped; null and
        // empty URLs fall through to the clearing branch below, so exactly one of the two branches
        // runs for each speaker.
        speaker.imageUrl?.let {
            if (it.isNotEmpty()) {
                Picasso.get().load(it).resize(200, 200).centerCrop()
                    .into(viewHolder.mImgView)
            }
        }
        if (speaker.imageUrl.isNullOrEmpty()) {
            // A recycled cell drops the previous speaker's picture and any load still pending.
            Picasso.get().cancelRequest(viewHolder.mImgView)
            viewHolder.mImgView.setImageDrawable(null)
        }

        // With lectureCount 12 this reads "12 lectures, " followed by the language name. Each
        // speaker's languageId must match a stored language, because the !! turns a missing one
        // into a NullPointerException during binding.
        viewHolder.mTextVidCount.text =
                speaker.lectureCount.toString() + " lectures, " +
                        LanguageStorage.getById(speaker.languageId, realm)!!.name

       // Only the picture is clickable, not the card or the text. The listener is set again on
       // each bind, so it always carries the speaker now shown at this position.
       viewHolder.mImgView.setOnClickListener {
           MainThreadBus.getInstance().post(EventRealmDashboardClicked(speaker))
        }
    }


    inner class ViewHolder(val mView: View)
        : RealmViewHolder(mView) {
        val mCard: CardView
        val mTextView: TextView
        val mTextVidCount: TextView
        val mImgView: ImageView

        init {
            mCard = mView.findViewById(R.id.card_view)
            mTextView = mView.findViewById(R.id.text_view)
            mTextVidCount = mView.findViewById(R.id.text_video_count)
            mImgView = mView.findViewById(R.id.image_view)
        }

        override fun toString(): String {
            return super.toString() + " '" + mTextView.text + "'"
        }
    }
}
