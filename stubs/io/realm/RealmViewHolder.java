// Stand-in for realm-recyclerview's io.realm.RealmViewHolder (the library is not served): the
// view holder of a RealmBasedRecyclerViewAdapter.
package io.realm;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RealmViewHolder extends RecyclerView.ViewHolder {
    public RealmViewHolder(View itemView) {
        super(itemView);
    }
}
