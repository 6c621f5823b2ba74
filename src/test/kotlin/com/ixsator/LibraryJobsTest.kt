/*
 * Exercises com.ixsator.MainActivity's library features on the bundled database: favourite hearts
 * and the My Playlist tab, downloads from a local HTTP server, deletion from the Downloads tab,
 * the composer info tab, the rate prompt after downloads, and the banner width. Each launch clears
 * the singletons and may run SQL on the database before it starts the screen. Downloads run on the
 * view model's own thread, so the tests poll its state while idling the main looper. External
 * storage is mounted before each test, and any server is stopped after it.
 */
package com.ixsator

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.TestSupport
import app.TestSupport.db
import app.TestSupport.idle
import app.TestSupport.names
import app.database.SqliteDatabaseHelper
import app.util.DownloaderViewModel
import app.util.DownloaderViewModel.DownloadState
import app.util.RatePrefs
import com.gallavo.android.faltu_music.amadeus_mozart.R
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/** Jobs 9-13 and 15 on com.ixsator.MainActivity: favourites, downloads, composer info, rate prompt, banner. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    /**
     * Every served song gets this body, and the tests compare the saved files with it byte for
     * byte.
     */
    private val bytes = "not really an mp3".toByteArray()
    private var server: HttpServer? = null

    /**
     * Each test starts with storage mounted; the failure test unmounts it partway through.
     */
    @Before fun mount() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    @After fun stopServer() { server?.stop(0) }

    /** Fresh singletons, [sql] run on the bundled database, then the main screen. */
    private fun launch(vararg sql: Pair<String, Array<Any>>): MainActivity {
        TestSupport.resetSingletons()
        val db = SqliteDatabaseHelper.getInstance(ApplicationProvider.getApplicationContext()).writableDatabase
        // The statements run before the screen opens, so the screen reads the changed rows.
        sql.forEach { db.execSQL(it.first, it.second) }
        db.close()
        // TestSupport.launch clears the singletons again, so the screen opens a new helper on the
        // file just changed.
        return TestSupport.launch(MainActivity::class.java).get()
    }

    /**
     * The main screen with every song linked to a local server; when [broken], song 1 is missing
     * (404) and song 2's transfer is cut off half-way.
     */
    private fun served(broken: Boolean = false): MainActivity {
        // Port 0 lets the system pick a free port, which is read back below to build the song
        // links.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/songs/") { ex ->
            val path = if (broken) ex.requestURI.path else ""
            if (path == "/songs/1.mp3") ex.sendResponseHeaders(404, -1)
            else {
                // A length of 0 makes the server send a chunked body; throwing after the first
                // chunk drops the connection before the final chunk, so the client's read fails
                // partway.
                ex.sendResponseHeaders(200, if (path == "/songs/2.mp3") 0 else bytes.size.toLong())
                ex.responseBody.write(bytes)
                ex.responseBody.flush()
                if (path == "/songs/2.mp3") throw IOException("cut off")
            }
            ex.close()
        }
        s.start()
        server = s
        // The link is the base plus the song's ID plus ".mp3", so song 2's link ends in
        // /songs/2.mp3.
        return launch("UPDATE Songs SET Link = ? || ID || '.mp3'" to arrayOf("http://127.0.0.1:${s.address.port}/songs/"))
    }

    /**
     * Builds a new row view on each call, so a check made after a change sees the adapter's
     * current data.
     */
    private fun row(a: MainActivity, i: Int): View = TestSupport.list(a).let { it.adapter.getView(i, null, it) }

    private fun heart(a: MainActivity, i: Int) = row(a, i).findViewById<CheckBox>(R.id.song_fav)

    private fun tapButton(a: MainActivity, i: Int) = row(a, i).findViewById<View>(R.id.song_download).performClick()

    private fun tab(a: MainActivity, id: Int) {
        // Setting the selected id runs the navigation listener just as a tap on the tab would.
        a.findViewById<BottomNavigationView>(R.id.navigationBar).selectedItemId = id
        idle()
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Lets the background download finish (at most 5 s) and returns the state it ended in. */
    private fun awaitDownload(a: MainActivity): DownloadState? {
        // The provider hands back the view model stored for this activity, the one its buttons
        // drive.
        val state = ViewModelProvider(a)[DownloaderViewModel::class.java].getDownloadState()
        // 250 rounds of 20 ms cap the wait near 5 s; idle in each round delivers the worker's
        // postValue, which only reaches value on the main looper.
        for (i in 0 until 250) {
            if (state.value != DownloadState.IN_PROGRESS) break
            Thread.sleep(20)
            idle()
        }
        return state.value
    }

    /** Downloads row [i] to the end and waits the 3 s of the rate check: the dialog it showed, if any. */
    private fun finish(a: MainActivity, i: Int): Dialog? {
        // Counts the dialogs shown so far, so only a dialog from this download is returned.
        val before = ShadowDialog.getShownDialogs().size
        tapButton(a, i)
        assertEquals(DownloadState.COMPLETE, awaitDownload(a))
        // Moves the main looper's clock 3 s ahead so the delayed rate check runs.
        TestSupport.idleFor(3000)
        // A dialog shown and already dismissed does not count.
        return ShadowDialog.getShownDialogs().drop(before).lastOrNull()?.takeIf { it.isShowing }
    }

    private fun press(d: Dialog, id: Int) {
        d.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads 0 until the user has rated or declined.
     */
    private fun rated(a: MainActivity) = a.getSharedPreferences("userRate", 0).getInt(RatePrefs.ratedKey, 0)

    @Test
    fun favouritesAreSavedAndListedInMyPlaylist() {
        // Song 4 is marked downloaded before the screen opens.
        val a = launch("UPDATE Songs SET Downloaded = 1 WHERE ID = 4" to arrayOf())
        tab(a, R.id.navigationMyPlayList)
        assertTrue(names(a).isEmpty())
        assertEquals(a.getString(R.string.no_song_my_playlist), text(a, R.id.emptyView))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyView).visibility)

        tab(a, R.id.navigationAllMusic)
        // Row 1 of the All Music list is song 2.
        heart(a, 1).performClick()
        idle()
        assertTrue(db(a).getSongById(2)!!.isFavourite())
        // Song 4 is downloaded: its heart covers its parts 5 and 6.
        heart(a, 3).let { assertFalse(it.isChecked); it.performClick() }
        idle()
        assertTrue(db(a).getSongById(5)!!.isFavourite() && db(a).getSongById(6)!!.isFavourite())
        assertTrue(heart(a, 3).isChecked)

        tab(a, R.id.navigationMyPlayList)
        // Parent song 4 is not listed itself; its two parts appear after song 2.
        assertEquals(listOf("Minuet in G", "Symphony in A: I. Allegro", "Symphony in A: II. Andante"), names(a))
    }

    @Test
    fun downloadSavesTheFileOneAtATime() {
        val a = served()
        tapButton(a, 0)
        // The second tap comes while the first download is still running, so it is refused with a
        // toast and song 2 is never downloaded.
        tapButton(a, 1)
        assertEquals("Please wait for the current download to complete", ShadowToast.getTextOfLatestToast())
        assertEquals(DownloadState.COMPLETE, awaitDownload(a))

        val song = db(a).getSongById(1)!!
        assertTrue(song.isDownloaded())
        // The saved file holds exactly the served bytes.
        assertArrayEquals(bytes, File(song.getLocalPath()!!).readBytes())
        assertFalse(db(a).getSongById(2)!!.isDownloaded())
        tab(a, R.id.navigationDownloads)
        assertEquals(listOf("Sonata in C"), names(a))
    }

    @Test
    fun failedUnmountedAndOfflineDownloadsAreReported() {
        val a = served(broken = true)
        // The same message covers both a failed transfer and unmounted storage.
        val error = a.getString(R.string.error_msg) + ". " + a.getString(R.string.unable_to_dl)
        // Row 0 gets the 404 and row 1 the cut-off transfer, and both end FAILED with the same
        // toast.
        for (row in 0..1) {
            ShadowToast.reset()
            tapButton(a, row)
            assertEquals(DownloadState.FAILED, awaitDownload(a))
            assertEquals(error, ShadowToast.getTextOfLatestToast())
        }
        // A failed download leaves no file in the music folder, because the worker deletes what it
        // wrote.
        assertTrue(a.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.listFiles().isNullOrEmpty())
        assertFalse(db(a).getSongById(1)!!.isDownloaded() || db(a).getSongById(2)!!.isDownloaded())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        tapButton(a, 2)
        assertEquals(DownloadState.ERROR_MEDIA_NOT_MOUNTED, awaitDownload(a))
        assertEquals(error, ShadowToast.getTextOfLatestToast())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // With no active network the screen only toasts no_internet; the state stays
        // ERROR_MEDIA_NOT_MOUNTED from the previous attempt, which shows no new download began.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tapButton(a, 3)
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(DownloadState.ERROR_MEDIA_NOT_MOUNTED, awaitDownload(a))
    }

    @Test
    fun deleteRemovesTheFileAndTheRow() {
        val a = served()
        tapButton(a, 2)
        assertEquals(DownloadState.COMPLETE, awaitDownload(a))
        val file = File(db(a).getSongById(3)!!.getLocalPath()!!)
        assertTrue(file.exists())

        tab(a, R.id.navigationDownloads)
        assertEquals(listOf("Serenade in D"), names(a))
        // On the Downloads tab the same row button deletes the download.
        tapButton(a, 0)
        idle()
        assertFalse(file.exists())
        assertTrue(names(a).isEmpty())
        // The stored row is reset: not downloaded and no path.
        db(a).getSongById(3)!!.let { assertFalse(it.isDownloaded()); assertNull(it.getLocalPath()) }
    }

    @Test
    fun composerInfoShowsNameDetailsAndPicture() {
        val a = launch()
        tab(a, R.id.navigationComposerInfo)
        // The tab shows composer 1's name as the header and a list holding a single details row.
        assertEquals("First Composer", text(a, R.id.listHeader))
        assertEquals(1, TestSupport.list(a).adapter.count)
        val details = row(a, 0)
        assertEquals("English details of the first composer.", details.findViewById<TextView>(R.id.details_text).text.toString())
        // The picture must be a decoded bitmap, not just an empty drawable.
        assertNotNull((details.findViewById<ImageView>(R.id.details_pic).drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun ratePromptOnFirstAndFourthDownloadUntilAnswered() {
        val a = served()
        val first = finish(a, 0)!!
        // Not now closes the prompt but leaves rated at 0, so counting goes on: downloads 2 and 3
        // bring no prompt, and the 4th brings one again.
        press(first, R.id.btnNotNow)
        assertFalse(first.isShowing)
        assertEquals(0, rated(a))
        assertNull(finish(a, 1))
        assertNull(finish(a, 2))
        val fourth = finish(a, 3)!!
        // No records the answer as rated, just as Yes does.
        press(fourth, R.id.btnNo)
        assertFalse(fourth.isShowing)
        assertEquals(1, rated(a))
    }

    @Test
    fun rateYesOpensStorePageAndStopsPrompts() {
        val a = served()
        val dialog = finish(a, 0)!!
        // With no store setting saved, Yes opens the store page in the browser.
        press(dialog, R.id.btnYes)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + a.packageName, intent.dataString)
        assertFalse(dialog.isShowing)
        assertEquals(1, rated(a))
        // The 4th download would prompt, but the user has rated.
        assertNull(finish(a, 1))
        assertNull(finish(a, 2))
        assertNull(finish(a, 3))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun bannerFillsTheScreenWidth() {
        // xxhdpi sets the density to 3, so the banner's width in dp must equal the screen's pixel
        // width divided by 3; for example, 1080 px gives 360 dp.
        val a = launch()
        val container = a.findViewById<FrameLayout>(R.id.adViewContainer)
        // The container holds exactly one view, the banner.
        assertEquals(1, container.childCount)
        val metrics = a.resources.displayMetrics
        assertEquals((metrics.widthPixels / metrics.density).toInt(), (container.getChildAt(0) as AdView).adSize!!.width)
    }
}
