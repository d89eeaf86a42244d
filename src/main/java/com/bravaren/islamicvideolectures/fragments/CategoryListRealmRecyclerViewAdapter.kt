/*
 * Shows Realm categories as speaker_view rows, each with a name, a lecture count and a square
 * image, and hides the row's language label. Tapping a row posts an EventRealmDashboardClicked on
 * MainThreadBus. The event carries a detached copy of the category, made through the Realm passed
 * to the constructor, so that Realm must still be open whenever a row is tapped.
 */
package com.bravaren.islamicvideolectures.fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.squareup.picasso.Picasso
import com.bravaren.islamicvideolectures.R
import com.bravaren.islamicvideolectures.events.EventRealmDashboardClicked
import com.bravaren.islamicvideolectures.models.Category
import com.bravaren.islamicvideolectures.utils.MainThreadBus
import io.realm.Realm
import io.realm.RealmBasedRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.RealmViewHolder

class CategoryListRealmRecyclerViewAdapter constructor(
    context: Context, private val realm: Realm, realmResults: RealmResults<Category>,
    automaticUpdate: Boolean, animateIdType: Boolean, animateExtraColumnName: String

) : RealmBasedRecyclerViewAdapter<Category, CategoryListRealmRecyclerViewAdapter.ViewHolder>
    (context, realmResults, automaticUpdate, animateIdType, animateExtraColumnName) {

    override fun onCreateRealmViewHolder(viewGroup: ViewGroup, itemTypeOrdinal: Int): ViewHolder {
        val view = inflater.inflate(R.layout.speaker_view, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindRealmViewHolder(holder: ViewHolder, position: Int) {

        val category = realmResults.get(position)!!
        holder.mTextView.text = category.nameEnglish

        if (category.imageUrl != null && !category.imageUrl
                ?.isEmpty()!!
        ) {
            // The image is scaled and center-cropped to 200 by 200 pixels, so whichever side is
            // longer gets cropped.
            Picasso.get().load(category.imageUrl)
                .resize(200, 200)
                .centerCrop()
                .into(holder.mImgView)
        } else {
            // A recycled row drops the previous category's picture and any load still pending.
            Picasso.get().cancelRequest(holder.mImgView)
            holder.mImgView.setImageDrawable(null)
        }

        // A lectureCount of 12, for example, gives the label "12 lectures".
        holder.mTextVidCount.text = category.lectureCount.toString() + " lectures"

        // The shared speaker_view layout has a language label that categories do not use.
        holder.mTextLanguage.visibility = View.GONE
        holder.itemView.setOnClickListener {
            // copyFromRealm returns an unmanaged in-memory copy, so the receiver can keep the
            // category without depending on this Realm or its thread.
            MainThreadBus.getInstance().post(
                EventRealmDashboardClicked(realm.copyFromRealm(category))
            )
        }

    }

    inner class ViewHolder(private val mView: View) : RealmViewHolder(mView) {
        val mImgView: ImageView = mView.findViewById(R.id.image_view)
        val mTextView: TextView = mView.findViewById(R.id.text_view)
        val mCard: CardView = mView.findViewById(R.id.card_view)
        val mTextVidCount: TextView = mView.findViewById(R.id.text_video_count)
        val mTextLanguage: TextView = mView.findViewById(R.id.text_language)


        /**
         * Adds the displayed category name to the default description, which makes holders easier
         * to tell apart in logs.
         */
        override fun toString(): String {
            return super.toString() + " '" + mTextView.text + "'"
        }
    }
}
