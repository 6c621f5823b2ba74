/*
 * Shows an about screen with the app name, a version label and a four-row expandable list whose
 * rows act as buttons. populateListData builds the header labels and the child map, onCreate hands
 * both to AboutListAdapter, and the group click listener sends each tap by row position to
 * handleGroupClick. That method either opens a store page and records a rating flag, shares a
 * store link, opens the more-apps page, or opens the privacy policy URL. Row positions 0 to 3 must
 * stay in the same order as the headers added in populateListData.
 */
package com.ixsator

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.list.AboutListAdapter
import app.util.RatePrefs
import app.util.StoreLinks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavo.android.faltu_music.amadeus_mozart.R

class AboutApp : AppCompatActivity() {
    /**
     * Set in onCreate after populateListData has run, because listDataHeader and listDataChild
     * must be initialized before this adapter is built or the lateinit access throws.
     */
    private lateinit var adapter: ExpandableListAdapter
    private lateinit var listDataHeader: ArrayList<String>
    private lateinit var listDataChild: HashMap<String, ArrayList<String>>

    /**
     * Returns true for every position, which tells ExpandableListView the click was handled, so
     * the rows act as buttons and never expand.
     */
    private fun handleGroupClick(
        activity: AboutApp,
        parent: ExpandableListView,
        clickedView: View,
        groupPosition: Int,
        id: Long
    ): Boolean {
        if (groupPosition == 0) {
            // A stored store setting of 1 sends the user to the alternate store page, while any
            // other value or no value (default 0) sends them to the regular one; the rated flag
            // below is written in both cases.
            if (RatePrefs.getInt(activity, RatePrefs.storeKey, 0, "SETTING") == 1) {
                StoreLinks.openAlternateStorePage(activity, activity.packageName)
            } else {
                StoreLinks.openStorePage(activity, activity.packageName)
            }
            RatePrefs.putInt(activity, RatePrefs.ratedKey, 1, "userRate")
        }
        if (groupPosition == 1) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(
                Intent.EXTRA_TEXT, (activity.getString(R.string.app_name)
                        + " " + StoreLinks.shareLinkPrefix + activity.packageName)
            )
            activity.startActivity(Intent.createChooser(intent, "Share with"))
        }
        if (groupPosition == 2) {
            StoreLinks.openMoreApps(activity)
        }
        if (groupPosition == 3) {
            try {
                // Parsing, resolving and starting can each fail: a missing handler shows the error
                // toast, while a thrown exception also shows it and is reported to Crashlytics.
                val privacyUrl: Uri = Uri.parse(StoreLinks.PRIVACY_POLICY_URL)
                val intent = Intent(Intent.ACTION_VIEW, privacyUrl)
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error_msg), Toast.LENGTH_SHORT)
                        .show()
                }
            } catch (e: Exception) {
                Toast.makeText(activity, activity.getString(R.string.error_msg), Toast.LENGTH_SHORT)
                    .show()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return true
    }

    private fun populateListData() {
        listDataHeader = ArrayList()
        listDataChild = HashMap()

        // Adding header data
        listDataHeader.add(getString(R.string.rateus))
        listDataHeader.add(getString(R.string.share))
        listDataHeader.add(getString(R.string.more_apps))
        listDataHeader.add(getString(R.string.privacy_policy))

        // Every header shares the same empty child list
        val temp = ArrayList<String>()

        listDataChild[listDataHeader[0]] = temp // rateus
        listDataChild[listDataHeader[1]] = temp // Header, Child data
        listDataChild[listDataHeader[2]] = temp
        listDataChild[listDataHeader[3]] = temp // privacy
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_app)
        findViewById<TextView>(R.id.aboutAppName).text = getString(R.string.app_name)
        // Fixed literal, not read from the installed package's version info.
        findViewById<TextView>(R.id.aboutAppVersion).text = "2.17"

        // preparing list data
        populateListData()
        adapter = AboutListAdapter(this, listDataHeader, listDataChild)

        // setting list adapter
        findViewById<ExpandableListView>(R.id.aboutList).setAdapter(adapter)

        // Listview on group click listener
        findViewById<ExpandableListView>(R.id.aboutList)
            .setOnGroupClickListener { parent: ExpandableListView, clickedView: View, groupPosition: Int, id: Long ->
                this.handleGroupClick(
                    this,
                    parent,
                    clickedView,
                    groupPosition,
                    id
                )
            }
    }
}
