/*
 * Builds one composer row for ItemListAdapter: it inflates composer_list_item when no view is
 * recycled and wires the info and songs buttons. Either click goes to the ListActionListener with
 * the COMPOSER_LIST_ITEM type, the pressed button and the composer's id.
 */
package app.list

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton

import com.gallavo.android.faltu_music.amadeus_mozart.R

import app.database.ListActionListener
import app.model.Composer

class ComposerListItem(private val composer: Composer, private val callback: ListActionListener) : ListItem {

    /**
     * Both click handlers send the same type and id, so the listener can tell info from songs only
     * by the button passed in.
     */
    private fun onInfoClicked(view: ImageButton, targetView: View) {
        callback.onItemAction(ItemListAdapter.ListItemType.COMPOSER_LIST_ITEM, view, composer.getId())
    }

    private fun onSongsClicked(view: ImageButton, targetView: View) {
        callback.onItemAction(ItemListAdapter.ListItemType.COMPOSER_LIST_ITEM, view, composer.getId())
    }

    override fun createView(inflater: LayoutInflater, convertView: View?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.composer_list_item, null)
        }

        val info = convertView!!.findViewById(R.id.composer_info) as ImageButton
        val songs = convertView.findViewById(R.id.composer_songs) as ImageButton

        info.setOnClickListener { view -> onInfoClicked(info, view) }
        songs.setOnClickListener { view -> onSongsClicked(songs, view) }
        return convertView
    }

    override val viewType: Int
        get() = ItemListAdapter.ListItemType.COMPOSER_LIST_ITEM.ordinal
}
