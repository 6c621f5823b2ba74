/*
 * Robolectric tests that launch the splash and main screens, drive them as a user would (row taps,
 * control clicks, seek bar, Back, tab changes) and check what the media player, list and views
 * show. Every test builds on registerSongs, which pauses frames and gives each stream a known
 * length, so that looper idling alone moves playback forward. The private media player is read by
 * reflection, and its shadow's data source and state stand for what is playing. Stream ids match
 * list positions: the first three rows play ids 1 to 3, and the fourth row's two parts play ids 5
 * and 6.
 */
package com.ixsator

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import app.TestSupport
import app.database.SqliteDatabaseHelper
import app.list.SongListItem
import com.gallavo.android.faltu_music.amadeus_mozart.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Jobs 1-8, 16 and 17 of SCOPE.md: splash, song lists, the player and its controls, Back. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    /**
     * Names of the main list, in order, as the main screen first shows them.
     */
    private val songs = listOf("Sonata in C", "Minuet in G", "Serenade in D", "Symphony in A")
    /**
     * Length of every registered stream in milliseconds, so 100 s, which the player shows as
     * "1:40".
     */
    private val duration = 100_000

    private fun url(id: Int) = "http://localhost:8080/songs/$id.mp3"
    /**
     * The data source for a stream id; media info is registered under it and the player's current
     * source is compared against it.
     */
    private fun ds(id: Int) = DataSource.toDataSource(url(id))

    @Before
    fun registerSongs() {
        // Frames (the playing row's equalizer runs forever) would otherwise move the clock on every idle.
        ShadowChoreographer.setPaused(true)
        // Ids 1 to 7 each last 100 s and prepare with no delay, so a new song starts within one
        // step.
        for (id in 1..7) ShadowMediaPlayer.addMediaInfo(ds(id), ShadowMediaPlayer.MediaInfo(duration, 0))
    }

    /** Runs the looper a little past the next frame: a pending layout pass holds messages back until then. */
    private fun step() = TestSupport.idleFor(50)

    /** Plays on for [ms], e.g. to the end of a song, and lets the next one prepare. */
    private fun playOn(ms: Int) {
        // Moves the paused clock on by ms; step then runs what the completion queued, such as
        // preparing the next song.
        TestSupport.idleFor(ms.toLong())
        step()
    }

    /**
     * Each test gets a launched main screen with one step run, so the first layout and list are in
     * place.
     */
    private fun main(): MainActivity = TestSupport.launch(MainActivity::class.java).get().also { step() }

    /**
     * The activity keeps its player in a private field, so it is read by reflection.
     */
    private fun mp(a: MainActivity): MediaPlayer =
        MainActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(a) as MediaPlayer
    private fun player(a: MainActivity) = shadowOf(mp(a))

    private fun tap(a: MainActivity, pos: Int) {
        val list = TestSupport.list(a)
        // The row's view and id come from the list's own adapter, so the tap goes through the
        // activity's item click listener.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        step()
    }

    private fun click(a: MainActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        step()
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The song behind a row; its getPlayState is 1 while that song plays and 0 once it is paused.
     */
    private fun row(a: MainActivity, pos: Int) = (TestSupport.list(a).adapter.getItem(pos) as SongListItem).song
    private fun seekBar(a: MainActivity) = a.findViewById<SeekBar>(R.id.songProgress)

    /** Plays [id]'s data source, started. */
    private fun assertPlaying(a: MainActivity, id: Int) {
        assertEquals(ds(id), player(a).dataSource)
        assertEquals(State.STARTED, player(a).state)
    }

    /** Lets playback run [ms], then waits for the progress timer (its own thread) to show it. */
    private fun playFor(a: MainActivity, ms: Int) {
        TestSupport.idleFor(ms.toLong())
        var tries = 100
        // Waits until the bar shows the percent played, e.g. 30_000 * 100 / 100_000 = 30, for at
        // most 100 tries of 50 ms sleep and 16 ms of idling.
        while (seekBar(a).progress < ms * 100 / duration && tries-- > 0) {
            Thread.sleep(50)
            TestSupport.idleFor(16)
        }
    }

    /**
     * Playback never runs backwards, so actual may be up to 500 ms past expected but never below
     * it: 30_240 passes for 30_000, 29_990 fails.
     */
    private fun assertNear(expected: Int, actual: Int) = assertTrue("$actual is not about $expected", actual - expected in 0..500)

    @Test
    fun splashShowsContinueAfterConsentAndAdLoadThenOpensMain() {
        // Starts the splash from fresh shared state.
        TestSupport.resetSingletons()
        val splash = Robolectric.buildActivity(StartActivity::class.java).create().get()
        val button = splash.findViewById<Button>(R.id.continueButton)
        assertEquals(View.GONE, button.visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.progressBar).visibility)
        // Runs the posted consent update and ad load answers; only then are Continue shown and the
        // progress bar hidden.
        TestSupport.idle()
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.progressBar).visibility)
        button.performClick()
        // A splash opened while the load that the click started still runs shows Continue when it ends.
        val reopened = Robolectric.buildActivity(StartActivity::class.java).create().get()
        TestSupport.idle()
        assertEquals(View.VISIBLE, reopened.findViewById<Button>(R.id.continueButton).visibility)
        // Continue opened the main screen and finished the splash.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val other = TestSupport.launch(StartActivity::class.java).get()
        other.onBackPressed()
        // Back on a splash finishes it.
        assertTrue(other.isFinishing)
    }

    @Test
    fun mainOpensOnComposerSongsWithControlsEnabled() {
        val a = main()
        assertEquals(a.getString(R.string.songs), text(a, R.id.listHeader))
        assertEquals(songs, TestSupport.names(a))
        // Play, Next and Previous can be used before any song is chosen.
        for (id in listOf(R.id.btnPlay, R.id.btnNext, R.id.btnPrevious)) {
            assertTrue(a.findViewById<ImageButton>(id).isEnabled)
        }
    }

    @Test
    fun multipartRowListsAndPlaysItsPartsAndBackReturns() {
        val a = main()
        // The fourth row has parts: tapping it lists them and starts the first, stream 5.
        tap(a, 3)
        assertEquals("Symphony in A", text(a, R.id.listHeader))
        assertEquals(listOf("Symphony in A: I. Allegro", "Symphony in A: II. Andante"), TestSupport.names(a))
        assertPlaying(a, 5)
        assertEquals(1, row(a, 0).getPlayState())
        a.onBackPressed()
        step()
        assertEquals(a.getString(R.string.songs), text(a, R.id.listHeader))
        assertEquals(songs, TestSupport.names(a))
        // After Back the main list marks the multipart row as playing.
        assertEquals(1, row(a, 3).getPlayState())

        // Parts entered by a tap are left, at their start, for the song before theirs.
        tap(a, 3)
        click(a, R.id.btnPrevious)
        // Previous from the first part leaves the parts for the third song, stream 3, and shows
        // the main list again.
        assertPlaying(a, 3)
        assertEquals(a.getString(R.string.songs), text(a, R.id.listHeader))
    }

    @Test
    fun playPauseResumeAndCompletionNextThenRepeat() {
        val a = main()
        tap(a, 0)
        assertPlaying(a, 1)
        assertEquals("Sonata in C", text(a, R.id.songTitle))
        assertEquals("0:00", text(a, R.id.currentDuration))
        // Total length of 100_000 ms shown as minutes and seconds.
        assertEquals("1:40", text(a, R.id.totalDuration))
        assertEquals(1, row(a, 0).getPlayState())
        playFor(a, 30_000)
        // 30 s of 100 s is 30 on the bar's percent scale.
        assertEquals(30, seekBar(a).progress)

        click(a, R.id.btnPlay)
        assertEquals(State.PAUSED, player(a).state)
        assertEquals(0, row(a, 0).getPlayState())
        click(a, R.id.btnPlay)
        assertPlaying(a, 1)
        assertNear(30_000, mp(a).currentPosition)
        assertEquals(1, row(a, 0).getPlayState())

        // 30 s played plus 70 s reaches the end, so completion moves to the next row, stream 2.
        playOn(70_000)
        assertPlaying(a, 2)
        assertEquals("Minuet in G", text(a, R.id.songTitle))
        click(a, R.id.btnRepeat)
        playOn(duration)
        assertPlaying(a, 2)
        // With repeat on, the end of stream 2 restarts it from the start.
        assertNear(0, mp(a).currentPosition)
    }

    @Test
    fun shuffleOnCompletionPicksFromTheQueue() {
        val a = main()
        tap(a, 3)
        // Next from the first part plays the second part, stream 6, the last in the queue.
        click(a, R.id.btnNext)
        assertPlaying(a, 6)
        click(a, R.id.btnShuffle)
        // Without shuffle the last part of the last song would stop here.
        playOn(duration)
        // The queue holds just the two parts, so shuffle picks stream 5 or 6.
        assertTrue(player(a).dataSource in listOf(ds(5), ds(6)))
        assertEquals(State.STARTED, player(a).state)
    }

    @Test
    fun nextAndPreviousStepIntoAndOutOfPartsAndStopAtTheEnds() {
        val a = main()
        tap(a, 0)
        click(a, R.id.btnPrevious)
        // Previous on the first song stops the player and keeps its source.
        assertEquals(State.STOPPED, player(a).state)
        assertEquals(ds(1), player(a).dataSource)
        // Next walks the rows, and the fourth row plays its first part, stream 5.
        for (id in listOf(2, 3, 5)) {
            click(a, R.id.btnNext)
            assertPlaying(a, id)
        }
        assertEquals("Symphony in A", text(a, R.id.listHeader))
        click(a, R.id.btnNext)
        assertPlaying(a, 6)
        click(a, R.id.btnPrevious)
        assertPlaying(a, 5)
        click(a, R.id.btnPrevious)
        // Previous from a first part goes back to the song before, stream 3.
        assertPlaying(a, 3)
        click(a, R.id.btnNext)
        click(a, R.id.btnNext)
        assertPlaying(a, 6)
        click(a, R.id.btnNext)
        // Next on the last part of the last song stops and keeps stream 6.
        assertEquals(State.STOPPED, player(a).state)
        assertEquals(ds(6), player(a).dataSource)
    }

    @Test
    fun repeatWrapsNextAndPreviousAtTheEnds() {
        val a = main()
        click(a, R.id.btnRepeat)
        tap(a, 0)
        click(a, R.id.btnPrevious)
        // Repeat wraps Previous from the first song to the last song, which starts at its first
        // part, stream 5.
        assertPlaying(a, 5)
        click(a, R.id.btnNext)
        assertPlaying(a, 6)
        click(a, R.id.btnNext)
        // Inside the parts, Next wraps from the last part back to the first.
        assertPlaying(a, 5)
        click(a, R.id.btnPrevious)
        assertPlaying(a, 6)
    }

    @Test
    fun userSeekMovesPlaybackOnlyWhilePlaying() {
        val a = main()
        tap(a, 0)
        val bar = seekBar(a)
        // A user move to 50 on the percent scale seeks to 50% of 100 s, 50_000 ms.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 50, true)
        step()
        assertNear(50_000, mp(a).currentPosition)
        assertEquals(State.STARTED, player(a).state)

        click(a, R.id.btnPlay)
        bar.progress = 80
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 80, true)
        step()
        assertNear(50_000, mp(a).currentPosition)
        // While paused a user move does not seek, and the bar goes back to 0.
        assertEquals(0, bar.progress)
    }

    @Test
    fun volumeToggleMutesAndRestores() {
        val a = main()
        val am = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starts from a non-zero music volume so the restore can be checked.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val toggle = a.findViewById<ToggleButton>(R.id.btnVolume)
        toggle.performClick()
        assertFalse(toggle.isChecked)
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        toggle.performClick()
        // Unmuting sets back the volume from before, 7.
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun focusLossPausesAndGainResumesOnlyWhatTheLossPaused() {
        val a = main()
        tap(a, 0)
        playFor(a, 30_000)
        val am = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The focus request's listener, called as the system would call it.
        val listener = shadowOf(am).lastAudioFocusRequest.listener
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        step()
        assertEquals(State.PAUSED, player(a).state)
        // The focus request stays, so the system can hand focus back.
        assertNull(shadowOf(am).lastAbandonedAudioFocusRequest)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        step()
        // Gain resumes the song that the transient loss paused, near where it stopped.
        assertPlaying(a, 1)
        assertNear(30_000, mp(a).currentPosition)

        click(a, R.id.btnPlay)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        step()
        // Focus gain after a user pause does not resume.
        assertEquals(State.PAUSED, player(a).state)
    }

    @Test
    fun offlineNoticesAndTapPlaysNothing() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network before launch, so the main screen starts offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val a = main()
        assertEquals(a.getString(R.string.not_playable), ShadowToast.getTextOfLatestToast())
        tap(a, 0)
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertNull(player(a).dataSource)
        // The offline tap sets no data source and leaves the player idle.
        assertEquals(State.IDLE, player(a).state)
    }

    @Test
    fun missingDownloadedFileFallsBackToStreamAndClearsDownload() {
        val app = RuntimeEnvironment.getApplication()
        val db = SqliteDatabaseHelper.getInstance(app)
        val song = db.getSongById(1)!!
        song.setDownloaded(true)
        song.setLocalPath(File(app.filesDir, "missing.mp3").path)
        // Marks song 1 downloaded with a path to a file that is never created.
        db.updateSong(song)

        val a = main()
        tap(a, 0)
        assertPlaying(a, 1)
        val stored = TestSupport.db(a).getSongById(1)!!
        assertFalse(stored.isDownloaded())
        // Playing from the stream also clears the download mark and path in the database.
        assertNull(stored.getLocalPath())
    }

    @Test
    fun backFromAnotherTabReturnsToAllMusicAndFromSongsFinishes() {
        val a = main()
        val nav = a.findViewById<BottomNavigationView>(R.id.navigationBar)
        nav.selectedItemId = R.id.navigationDownloads
        step()
        assertEquals(a.getString(R.string.downloads), text(a, R.id.listHeader))
        a.onBackPressed()
        step()
        // Back from the downloads tab selects the all-music tab.
        assertEquals(R.id.navigationAllMusic, nav.selectedItemId)
        assertEquals(a.getString(R.string.songs), text(a, R.id.listHeader))
        assertEquals(songs, TestSupport.names(a))
        assertFalse(a.isFinishing)
        a.onBackPressed()
        // Back from the main song list finishes the activity.
        assertTrue(a.isFinishing)
    }
}
