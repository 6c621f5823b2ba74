/*
 * Holds one details row: a text and a picture shown through the composer_details layout, plus a
 * name that the view never displays and that is only exposed through getName.
 */
package app.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.gallavo.android.faltu_music.amadeus_mozart.R

class DetailsListItem(name: String, details: String, imageData: ByteArray) : ListItem {
    private val details: String = details
    private val name: String = name
    private val image: Bitmap

    /**
     * The image bytes are decoded into a Bitmap once, when the item is built, so every rebinding
     * of the row reuses that bitmap instead of decoding again.
     */
    init {
        image = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
    }

    override fun createView(inflater: LayoutInflater, convertView: View?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.composer_details, null)
        }

        val textView = convertView!!.findViewById(R.id.details_text) as TextView
        val imageView = convertView.findViewById(R.id.details_pic) as ImageView

        textView.text = details
        imageView.setImageBitmap(image)
        return convertView
    }

    override val viewType: Int
        get() = ItemListAdapter.ListItemType.DETAILS_LIST_ITEM.ordinal

    fun getName(): String {
        return name
    }
}
