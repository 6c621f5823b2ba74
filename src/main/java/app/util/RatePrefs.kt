package app.util

import android.content.Context

/** Integer settings of the rate prompt, each in the preferences file its caller names. */
object RatePrefs {
    /** In "SETTING": 1 sends the rate buttons to the store app rather than the browser. */
    const val storeKey = "store"

    /** In "userRate": 1 once the user has rated or declined. */
    const val ratedKey = "rated"

    /** In "userRate": counts finished downloads between rate prompts. */
    const val downloadCountKey = "downloadCount"

    fun getInt(context: Context, key: String, default: Int, prefsName: String): Int {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, default)
    }

    fun putInt(context: Context, key: String, value: Int, prefsName: String) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
    }
}
