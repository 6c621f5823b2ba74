/*
 * Starts this package's MainActivity directly and checks its list header and composer 1's four
 * songs. It then checks that tapping a row plays that song and shows its title, and that a
 * transient audio focus loss pauses playback without abandoning focus. Last, it checks that the
 * About button opens a chooser around a send intent whose text holds the package's store page.
 */
package com.gallavo.android.faltu_music.amadeus_mozart

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import app.TestSupport
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The other version's main screen, started directly: composer 1's songs, playing one, Share. */
@RunWith(RobolectricTestRunner::class)
class OtherVersionScreenTest {
    @Test
    fun listsPlaysAndShares() {
        // Gives the shadow media player a 1000 ms duration and no preparation delay for song 2's
        // link, the song of row 1, so that song can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("http://localhost:8080/songs/2.mp3"), ShadowMediaPlayer.MediaInfo(1000, 0)
        )
        val controller = TestSupport.launch(MainActivity::class.java)
        val a = controller.get()
        assertEquals(a.getString(R.string.songs), a.findViewById<TextView>(R.id.listHeader).text.toString())
        assertEquals(listOf("Sonata in C", "Minuet in G", "Serenade in D", "Symphony in A"), TestSupport.names(a))

        val list = TestSupport.list(a)
        // performItemClick needs a row view, so row 1's view is built from the adapter; idle then
        // runs the work the click posted to the main looper.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1L)
        TestSupport.idle()
        assertEquals("Minuet in G", a.findViewById<TextView>(R.id.songTitle).text.toString())
        // A transient focus loss pauses and keeps the focus request, so the regain can resume.
        val am = a.getSystemService(AudioManager::class.java)
        // Calls the listener of the last focus request directly, as the system would on a short
        // loss of focus.
        shadowOf(am).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // mediaPlayer is a private field, so it is read by reflection.
        val player = MainActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(a) as MediaPlayer
        assertFalse(player.isPlaying)
        // Nothing has been abandoned, so the same focus request stays in place for the regain.
        assertNull(shadowOf(am).lastAbandonedAudioFocusRequest)

        a.findViewById<View>(R.id.btnAbout).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=" + a.packageName))
        // Takes the activity through pause, stop and destroy in order before the test ends.
        controller.pause().stop().destroy()
    }
}
