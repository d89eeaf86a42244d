/*
 * Shows Realm categories as category_view cards, each with a name, a lecture count and an image
 * loaded without resizing. Tapping a card posts an EventRealmDashboardClicked on MainThreadBus.
 * That event carries the managed category itself, not a copy, so the receiver gets a live Realm
 * object that stays usable only while its Realm is open and only on that Realm's thread.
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

class CategoryRealmRecyclerViewAdapter(
        context: Context, private val realm: Realm, realmResults: RealmResults<Category>,
        automaticUpdate: Boolean, animateIdType: Boolean, animateExtraColumnName: String
) : RealmBasedRecyclerViewAdapter<Category, CategoryRealmRecyclerViewAdapter.ViewHolder>(context, realmResults, automaticUpdate, animateIdType, animateExtraColumnName) {

    override fun onCreateRealmViewHolder(viewGroup: ViewGroup, itemTypeOrdinal: Int): ViewHolder {

        val view = inflater.inflate(R.layout.category_view, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindRealmViewHolder(holder: ViewHolder, position: Int) {

        // A null row skips binding entirely, so a recycled holder keeps showing whatever it
        // displayed last.
        val category = realmResults.get(position) ?: return
        holder.mTextView.text = category.nameEnglish

        if (category.imageUrl != null && category.imageUrl?.isNotEmpty()!!) {
            // No resize is requested here, unlike in the list adapter, so Picasso decodes the
            // image at its own size before the ImageView scales it.
            Picasso.get().load(category.imageUrl).into(holder.mImgView)
        } else {
            // A recycled cell drops the previous category's picture and any load still pending.
            Picasso.get().cancelRequest(holder.mImgView)
            holder.mImgView.setImageDrawable(null)
        }
        holder.mTextVidCount.text = category.lectureCount.toString() + " lectures"

        holder.mCard.setOnClickListener { MainThreadBus.getInstance().post(EventRealmDashboardClicked(category)) }
    }

    inner class ViewHolder(mView: View) : RealmViewHolder(mView) {
        val mImgView: ImageView
        val mTextView: TextView
        val mCard: CardView
        val mTextVidCount: TextView

        override fun toString(): String {
            return super.toString() + " '" + mTextView.text + "'"
        }

        /**
         * The vals above are declared without initializers, so they must be assigned here; init
         * runs during construction, before toString can read mTextView.
         */
        init {
            mImgView = mView.findViewById(R.id.image_view)
            mTextView = mView.findViewById(R.id.text_view)
            mCard = mView.findViewById(R.id.card_view)
            mTextVidCount = mView.findViewById(R.id.text_video_count)
        }
    }

}
