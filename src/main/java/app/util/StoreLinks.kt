package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.database.SqliteDatabaseHelper
import com.gallavo.android.faltu_music.amadeus_mozart.R

/** Store pages, the share link, the privacy policy address and the ad completion callback. */
object StoreLinks {
    /** A placeholder: the app's own policy address is a setting (see README). */
    const val PRIVACY_POLICY_URL = "https://example.com/privacy-policy"

    /** The store's web page of an app, up to its package name. */
    const val shareLinkPrefix = "https://play.google.com/store/apps/details?id="

    /** The app's page on the store, in the browser. */
    fun openStorePage(activity: Activity, packageName: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shareLinkPrefix + packageName)))
    }

    /** The app's page in the store app, or in the browser when no store app handles it. */
    fun openAlternateStorePage(activity: Activity, packageName: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            openStorePage(activity, packageName)
        }
    }

    /** The publisher's page on the store. */
    fun openMoreApps(activity: Activity) {
        val publisher = Uri.encode(activity.getString(R.string.publisher_name))
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=$publisher"))
        )
    }

    /** The composer list is offered only when the database holds more than one composer. */
    fun isComposerListEnabled(context: Context): Boolean {
        return SqliteDatabaseHelper.getInstance(context).getComposers().size > 1
    }

    interface AdCompleteListener {
        fun AdFinished()
    }
}
