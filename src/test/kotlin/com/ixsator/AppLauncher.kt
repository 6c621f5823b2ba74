package com.ixsator

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.list.SongListItem
import com.gallavo.android.faltu_music.amadeus_mozart.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start on its host, Robolectric: launches the launcher activity with the real
 * BaseApplication, presses Continue once it shows, follows the started intent into the main
 * screen and prints what that screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val continueButton = splash.findViewById<Button>(R.id.continueButton)
        var waited = 0L
        while (continueButton.visibility != View.VISIBLE && waited < 10_000) {
            looper.idleFor(Duration.ofMillis(100))
            waited += 100
        }
        continueButton.performClick()
        looper.idle()

        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<out Activity>
        val main = Robolectric.buildActivity(screen, intent).setup().get()
        println("Screen: " + screen.name)
        println("Header: " + main.findViewById<TextView>(R.id.listHeader).text)
        val list = main.findViewById<ListView>(R.id.mainList)
        for (i in 0 until list.adapter.count) {
            println("  " + (list.adapter.getItem(i) as SongListItem).song.getName())
        }
        for ((name, id) in listOf("Play" to R.id.btnPlay, "Next" to R.id.btnNext, "Previous" to R.id.btnPrevious)) {
            println(name + ": " + if (main.findViewById<ImageButton>(id).isEnabled) "enabled" else "disabled")
        }
    }
}
