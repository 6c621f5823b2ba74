/*
 * Binds one song row in either the song list (mode 0) or the downloaded list (any other mode),
 * showing the name, the equalizer state, a favourite checkbox and a download or delete button.
 * Favourite changes are written to the Song and to SqliteDatabaseHelper before the listener hears
 * of them, while button clicks go straight to the listener. Both reports carry SONG_LIST_ITEM or
 * DOWNLOADED_LIST_ITEM by mode, the pressed view and the song's id. viewType follows the same mode
 * rule, so rows of the two modes are recycled apart.
 */
package app.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView

import com.gallavo.android.faltu_music.amadeus_mozart.R

import es.claucookie.miniequalizerlibrary.EqualizerView

import app.database.ListActionListener
import app.database.SqliteDatabaseHelper
import app.model.Song

class SongListItem( // 0= Song List, 1= Downloaded List
        private val mode: Int, val song: Song, private val callback: ListActionListener, private val context: Context) : ListItem {

    /**
     * A downloaded song stores only its favourite flag by id, while any other song is saved in
     * full through updateSong with the flag just set.
     */
    private fun onFavoriteChanged(checkBox: CheckBox, targetView: CompoundButton, isChecked: Boolean) {
        song.setFavourite(isChecked)
        if (song.isDownloaded()) {
            SqliteDatabaseHelper.getInstance(context).setFavourite(song.getId(), isChecked)
        } else {
            SqliteDatabaseHelper.getInstance(context).updateSong(song)
        }
        if (mode == 0) {
            callback.onItemAction(ItemListAdapter.ListItemType.SONG_LIST_ITEM, checkBox, song.getId())
        } else {
            callback.onItemAction(ItemListAdapter.ListItemType.DOWNLOADED_LIST_ITEM, checkBox, song.getId())
        }
    }

    private fun onDownloadClicked(imageButton: ImageButton, targetView: View) {
        if (mode == 0) {
            callback.onItemAction(ItemListAdapter.ListItemType.SONG_LIST_ITEM, imageButton, song.getId())
        } else {
            callback.onItemAction(ItemListAdapter.ListItemType.DOWNLOADED_LIST_ITEM, imageButton, song.getId())
        }
    }

    override fun createView(inflater: LayoutInflater, convertView: View?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_myplaylist_composer, null)
        }

        val nameLabel = convertView!!.findViewById(R.id.song_name) as TextView
        val equalizer = convertView.findViewById(R.id.equalizer_view) as EqualizerView
        val Fav = convertView.findViewById(R.id.song_fav) as CheckBox
        val Download = convertView.findViewById(R.id.song_download) as ImageButton

        nameLabel.text = song.getName()
        // In mode 0 a downloaded song hides the button, a song still downloading shows it disabled
        // with the pressed image, and a song with neither flag shows it enabled. The other mode
        // only swaps in the delete image and leaves visibility and enabled state untouched;
        // because its view type differs, such a row never reuses a view that a mode 0 row hid or
        // disabled.
        if (mode == 0) {
            Download.setImageResource(R.drawable.int_btn_download)

            if (song.isDownloaded()) {
                Download.visibility = View.GONE
            } else {
                Download.visibility = View.VISIBLE
            }

            if (song.isDownloading() || song.isDownloaded()) {
                Download.isEnabled = false
                if (song.isDownloading()) {
                    Download.setImageResource(R.drawable.download_pressed)
                } else {
                    Download.setImageResource(R.drawable.download_normal)
                }
            } else {
                Download.isEnabled = true
                Download.setImageResource(R.drawable.int_btn_download)
            }

        } else {
            Download.setImageResource(R.drawable.deletesong_selector)
        }

        // Play state 1 animates the bars; every other value stops them.
        if (song.getPlayState() == 1) {
            equalizer.animateBars()
        } else {
            equalizer.stopBars()
        }

        // Clearing the listener first stops the checked state set below from firing the previous
        // item's listener on a recycled view, which would write that other song's favourite flag.
        Fav.setOnCheckedChangeListener(null)
        //if it is downloaded file, check favorite status from db
        if (!song.isDownloaded()) {
            Fav.isChecked = song.isFavourite()
        } else {
            Fav.isChecked = SqliteDatabaseHelper.getInstance(context).allPartsFavourite(song.getId())
        }
        Fav.setOnCheckedChangeListener { buttonView, isChecked -> onFavoriteChanged(Fav, buttonView, isChecked) }

        Download.setOnClickListener { view -> onDownloadClicked(Download, view) }

        return convertView
    }

    override val viewType: Int
        get() {
            // Mode 0 gives SONG_LIST_ITEM, ordinal 1; any other mode gives DOWNLOADED_LIST_ITEM,
            // ordinal 3.
            val type = if (mode == 0) ItemListAdapter.ListItemType.SONG_LIST_ITEM else ItemListAdapter.ListItemType.DOWNLOADED_LIST_ITEM
            return type.ordinal
        }
}
