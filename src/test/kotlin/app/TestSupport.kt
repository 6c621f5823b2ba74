package app

import android.app.Activity
import android.os.Looper
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import app.database.SqliteDatabaseHelper
import app.list.SongListItem
import com.gallavo.android.faltu_music.amadeus_mozart.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** What the tests share: fresh per-process singletons, looper steps and list lookups. */
object TestSupport {
    /**
     * Robolectric gives each test a new application and data folder but keeps static fields, so
     * the one-per-process helpers are cleared before each test, and so is androidx's shared
     * AndroidViewModelFactory, which holds the first test's application.
     */
    fun resetSingletons() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        for (name in listOf(
            "app.database.SqliteDatabaseHelper", "app.util.ConsentManager",
            "app.memory.MemoryHandler", "app.consent.ConsentInfoProvider"
        )) {
            val owner = Class.forName(name)
            val field = try {
                owner.getDeclaredField("instance")
            } catch (e: NoSuchFieldException) {
                owner.getDeclaredField("information")
            }
            field.isAccessible = true
            field.set(null, null)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : Activity> launch(type: Class<T>): ActivityController<T> {
        resetSingletons()
        return Robolectric.buildActivity(type).setup()
    }

    fun db(activity: Activity): SqliteDatabaseHelper = SqliteDatabaseHelper.getInstance(activity)

    fun list(activity: Activity): ListView = activity.findViewById(R.id.mainList)

    /** The song names the list shows, in order. */
    fun names(activity: Activity): List<String> {
        val adapter = list(activity).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as SongListItem).song.getName() }
    }

    /** Lays the list out so that its rows exist as views. */
    fun layout(activity: Activity) {
        val list = list(activity)
        list.measure(1080, 4000)
        list.layout(0, 0, 1080, 4000)
    }
}
