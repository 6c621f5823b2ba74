/*
 * Feeds an ExpandableListView with string groups and string children: each group title is a key
 * into the child map, so a group position picks a header and that header picks the group's child
 * list. Group and child rows are inflated from two layouts on first use and rebound on reuse by
 * only setting their text. Each header row also gets an icon chosen by its position. Positions
 * double as ids, so ids follow order rather than content.
 */
package app.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.gallavo.android.faltu_music.amadeus_mozart.R

/**
 * Every string in _listDataHeader must be a key in _listDataChild; getChild and getChildrenCount
 * unwrap the lookup with !! and throw NullPointerException for a header with no entry.
 */
class AboutListAdapter(private val _context: Context, private val _listDataHeader: ArrayList<String>, private val _listDataChild: HashMap<String, ArrayList<String>>) : BaseExpandableListAdapter() {
    private val EMPTY_STATE_SET = IntArray(0)
    private val GROUP_EXPANDED_STATE_SET = intArrayOf(android.R.attr.state_expanded)
    private val GROUP_STATE_SETS = arrayOf(EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET)

    override fun getChild(groupPosition: Int, childPosititon: Int): Any {
        return _listDataChild[_listDataHeader[groupPosition]]!![childPosititon]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val childText = getChild(groupPosition, childPosition) as String

        var convertView = convertView
        if (convertView == null) {
            val infalInflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = infalInflater.inflate(R.layout.about_list_item, null)
        }

        val txtListChild = convertView!!.findViewById(R.id.lblListItem) as TextView

        txtListChild.text = childText
        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return _listDataChild[_listDataHeader[groupPosition]]!!.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return _listDataHeader[groupPosition]
    }

    override fun getGroupCount(): Int {
        return _listDataHeader.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val headerTitle = getGroup(groupPosition) as String

        var convertView = convertView
        if (convertView == null) {
            val infalInflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = infalInflater.inflate(R.layout.about_list_item_header, null)
        }

        val lblListHeader = convertView!!.findViewById(R.id.lblListHeader) as TextView
        lblListHeader.text = headerTitle

        // The indicator is looked up as nullable, so a header layout without explist_indicator
        // just gets no icon. Positions 0 to 3 get the rate, share, more-apps and link icons, and
        // any later group, for example position 5, falls back to the link icon.
        val view = convertView.findViewById(R.id.explist_indicator) as ImageView?
        if (view != null) {
            when (groupPosition) {
                0 -> view.setImageResource(R.drawable.ic_rate)
                1 -> view.setImageResource(R.drawable.ic_share)
                2 -> view.setImageResource(R.drawable.ic_more_apps)
                3 -> view.setImageResource(R.drawable.ic_link)
                else -> view.setImageResource(R.drawable.ic_link)
            }
        }
        return convertView
    }

    /**
     * Ids are plain positions, so the same id can name a different row after the lists change.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
