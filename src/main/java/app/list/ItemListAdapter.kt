/*
 * Shows mixed rows in one ListView by leaving view building and the view type to each ListItem.
 */
package app.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class ItemListAdapter(context: Context, items: ArrayList<ListItem>) : ArrayAdapter<ListItem>(context, 0, items) {

    enum class ListItemType {
        COMPOSER_LIST_ITEM,
        SONG_LIST_ITEM,
        DETAILS_LIST_ITEM,
        DOWNLOADED_LIST_ITEM
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getItem(position)!!.createView(inflater, convertView)
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position)!!.viewType
    }

    /**
     * There are four types, one per enum value; ListView recycles views per type, so each
     * createView receives only a view built by an item of the same type.
     */
    override fun getViewTypeCount(): Int {
        return ListItemType.values().size
    }

}
