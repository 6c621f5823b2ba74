package app.database

import android.view.View
import app.list.ItemListAdapter

/**
 * Receives the button taps of list rows: the row's type, the button tapped and the id the row
 * carries (a song id, or a composer id for composer rows).
 */
interface ListActionListener {
    fun onItemAction(type: ItemListAdapter.ListItemType, view: View, id: Int)
}
