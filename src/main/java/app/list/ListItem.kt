package app.list

import android.view.LayoutInflater
import android.view.View

/**
 * For Creating Song, Composer and Details Views in list format.
 */

interface ListItem {
    /**
     * Must be fixed per item and lie within 0 until ItemListAdapter's getViewTypeCount.
     */
    val viewType: Int

    /**
     * Receives a recycled view of the same viewType, or null when a new one must be inflated.
     */
    fun createView(inflater: LayoutInflater, convertView: View?): View
}
