// Stand-in for realm-recyclerview's io.realm.RealmBasedRecyclerViewAdapter (the library is not
// served): a RecyclerView adapter over RealmResults. With automaticUpdate it redraws after each
// committed write to the store.
package io.realm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmBasedRecyclerViewAdapter<T extends RealmModel, VH extends RealmViewHolder>
        extends RecyclerView.Adapter<RealmViewHolder> {

    protected RealmResults<T> realmResults;
    protected LayoutInflater inflater;
    protected Context context;
    private final Runnable redraw = this::notifyDataSetChanged;

    /**
     * animateResults and animateExtraColumnName are ignored here, so every update redraws the
     * whole list, while realm-recyclerview uses them to animate row changes.
     */
    public RealmBasedRecyclerViewAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate,
                                         boolean animateResults, String animateExtraColumnName) {
        this.context = context;
        this.realmResults = realmResults;
        this.inflater = LayoutInflater.from(context);
        if (automaticUpdate) Realm.addChangeListener(redraw);
    }

    public abstract VH onCreateRealmViewHolder(ViewGroup viewGroup, int viewType);

    public abstract void onBindRealmViewHolder(VH holder, int position);

    @Override
    public RealmViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateRealmViewHolder(viewGroup, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RealmViewHolder holder, int position) {
        onBindRealmViewHolder((VH) holder, position);
    }

    @Override
    public int getItemCount() {
        return realmResults == null ? 0 : realmResults.size();
    }

    public void updateRealmResults(RealmResults<T> queryResults) {
        realmResults = queryResults;
        notifyDataSetChanged();
    }
}
