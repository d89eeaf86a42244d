// Stand-in for kotterknife (not served): `bindView(id)` for RecyclerView view holders, a property
// delegate that finds the view in the holder's itemView when first read.
package kotterknife

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    LazyView { holder, property ->
        @Suppress("UNCHECKED_CAST")
        holder.itemView.findViewById<View>(id) as V?
            ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
    }

private class LazyView<V>(private val find: (RecyclerView.ViewHolder, KProperty<*>) -> V) :
    ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    private var view: V? = null

    override fun getValue(thisRef: RecyclerView.ViewHolder, property: KProperty<*>): V {
        if (view == null) view = find(thisRef, property)
        return view!!
    }
}
