package app.database

import android.content.Context
import android.net.ConnectivityManager

/** Network check and the time and progress arithmetic of the player screens. */
object MediaUtils {

    /** True when there is an active network that is connected. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }

    /** "m:ss" below one hour, "h:mm:ss" from one hour on. */
    fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }

    /** The share of the song played, 0 to 100; 0 when the total is not known. */
    fun getProgressPercentage(currentMs: Long, totalMs: Long): Int {
        if (totalMs <= 0) {
            return 0
        }
        return (currentMs * 100 / totalMs).coerceIn(0, 100).toInt()
    }

    /** The position in milliseconds that a seek bar value of 0 to 100 stands for. */
    fun progressToPosition(progress: Int, totalMs: Int): Int {
        return (progress.toLong() * totalMs / 100).toInt()
    }
}
