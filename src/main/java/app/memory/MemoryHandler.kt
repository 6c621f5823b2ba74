/*
 * Frees the memory SQLite holds beyond its need when the system reports memory pressure.
 * getInstance builds one instance per process on the application context, which outlives every
 * activity, so the singleton holds no screen. A caller then runs initialize to register it for
 * component callbacks, after which the system calls onTrimMemory and onLowMemory, and both call
 * SQLiteDatabase.releaseMemory.
 */
package app.memory

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase

/** On low memory, gives back the memory SQLite holds beyond its need. One per process. */
class MemoryHandler private constructor(private val context: Context) : ComponentCallbacks2 {
    /**
     * Makes a second initialize call a no-op, so the same callbacks are never registered twice.
     */
    private var registered = false

    fun initialize() {
        if (!registered) {
            registered = true
            context.registerComponentCallbacks(this)
        }
    }

    override fun onTrimMemory(level: Int) {
        // Every level from TRIM_MEMORY_RUNNING_LOW up releases memory, including the UI-hidden and
        // background levels; TRIM_MEMORY_RUNNING_MODERATE, below it, does nothing.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            SQLiteDatabase.releaseMemory()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        SQLiteDatabase.releaseMemory()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    companion object {
        private var instance: MemoryHandler? = null

        @Synchronized
        fun getInstance(context: Context): MemoryHandler {
            if (instance == null) {
                instance = MemoryHandler(context.applicationContext)
            }
            return instance as MemoryHandler
        }
    }
}
