/*
 * Drives the About screen's expandable list by tapping group rows 0 to 3 (rate, share, more apps
 * and privacy policy) and checks the intents each row starts and the rate flag it writes. The
 * first test reaches the screen through the main screen's About button and checks the name and
 * version it shows. Started intents are read from the shadow activity, and a test registers a
 * resolving app in the shadow package manager wherever it needs some app to handle a link.
 */
package com.ixsator

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import app.TestSupport
import app.util.RatePrefs
import app.util.StoreLinks
import com.gallavo.android.faltu_music.amadeus_mozart.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 14: the About screen and its rate, share, more apps and privacy policy rows. */
@RunWith(RobolectricTestRunner::class)
class AboutAppTest {
    /**
     * TestSupport.launch also clears the per-process singletons before it builds the activity.
     */
    private fun about(): AboutApp = TestSupport.launch(AboutApp::class.java).get()

    private fun tapRow(a: AboutApp, group: Int) {
        val list = a.findViewById<ExpandableListView>(R.id.aboutList)
        // Passes a real group view so the list's own click handling runs as on a tap; idle then
        // runs anything the click posted.
        list.performItemClick(list.expandableListAdapter.getGroupView(group, false, null, list), group, group.toLong())
        TestSupport.idle()
    }

    /**
     * Each call takes the next started intent off the queue, so it returns null once every started
     * intent has been read.
     */
    private fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** Some app now opens ACTION_VIEW of [uri]. */
    private fun handled(a: Activity, uri: String) = shadowOf(a.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.View" } }
    )

    private fun page(a: Activity) = "https://play.google.com/store/apps/details?id=" + a.packageName

    @Test
    fun aboutButtonOpensNameAndVersion() {
        val main = TestSupport.launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.btnAbout).performClick()
        val intent = started(main)!!
        assertEquals(AboutApp::class.java.name, intent.component!!.className)
        // Robolectric records the started intent but does not launch it, so the About activity is
        // built from it by hand.
        val a = Robolectric.buildActivity(AboutApp::class.java, intent).setup().get()
        assertEquals(a.getString(R.string.app_name), a.findViewById<TextView>(R.id.aboutAppName).text.toString())
        assertEquals("2.17", a.findViewById<TextView>(R.id.aboutAppVersion).text.toString())
    }

    @Test
    fun rateOpensTheStoreAndMarksRated() {
        val a = about()
        tapRow(a, 0)
        assertEquals(page(a), started(a)!!.dataString)
        // The rate tap records the user as rated in the "userRate" file.
        assertEquals(1, a.getSharedPreferences("userRate", 0).getInt(RatePrefs.ratedKey, 0))

        // Store setting: the store app, or the browser page when nothing opens market: links.
        a.getSharedPreferences("SETTING", 0).edit().putInt(RatePrefs.storeKey, 1).commit()
        // From here on, startActivity throws ActivityNotFoundException for an unresolved intent,
        // so the market link falls back to the browser page until a handler for market links is
        // added two taps later.
        shadowOf(a.application).checkActivities(true)
        handled(a, page(a))
        tapRow(a, 0)
        assertEquals(page(a), started(a)!!.dataString)
        handled(a, "market://details?id=" + a.packageName)
        tapRow(a, 0)
        assertEquals("market://details?id=" + a.packageName, started(a)!!.dataString)
    }

    @Test
    fun shareAndMoreAppsOpenTheirIntents() {
        val a = about()
        tapRow(a, 1)
        val chooser = started(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(page(a)))

        tapRow(a, 2)
        val publisher = Uri.encode(a.getString(R.string.publisher_name))
        // The publisher name is URI-encoded, so a name with spaces still forms a single query
        // value.
        assertEquals("https://play.google.com/store/apps/developer?id=$publisher", started(a)!!.dataString)
    }

    @Test
    fun privacyPolicyOpensInABrowserOrToastsAnError() {
        val a = about()
        tapRow(a, 3)
        // No app handles the policy address yet, so nothing is started and the error toast shows
        // instead.
        assertNull(started(a))
        assertEquals(a.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())

        // Once an app handles the address, the same tap starts a view intent for it.
        handled(a, StoreLinks.PRIVACY_POLICY_URL)
        tapRow(a, 3)
        started(a)!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(StoreLinks.PRIVACY_POLICY_URL, it.dataString)
        }
    }
}
