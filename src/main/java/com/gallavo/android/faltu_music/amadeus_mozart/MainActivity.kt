/*
 * Drives a single-screen music player. The bottom navigation picks a list mode, refreshList fills
 * the ListView for that mode from the SQLite helper, and loadSongsForList copies the matching
 * songs into the play queue (songs). The transport buttons and MediaPlayer callbacks walk through
 * that queue. Songs with parts form a two-level tree: parentSongId and parentSongIndex record the
 * open group and the row to return to, while currentSongIndex points into the queue. playSong
 * requests audio focus, resets the player, picks a local file or a stream URL and prepares
 * asynchronously, and a 200 ms timer keeps the seek bar and time labels current. Downloads run
 * through a view model whose state changes update the database and can lead to a rate prompt.
 */
package com.gallavo.android.faltu_music.amadeus_mozart

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.database.ListActionListener
import app.database.MediaUtils
import app.database.SqliteDatabaseHelper
import app.list.ComposerListItem
import app.list.ItemListAdapter
import app.list.ItemListAdapter.ListItemType
import app.list.ListItem
import app.list.SongListItem
import app.model.Song
import app.util.DownloaderViewModel
import app.util.DownloaderViewModel.DownloadState
import app.util.RatePrefs
import app.util.StoreLinks
import java.io.File
import java.io.FileInputStream
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * Implements ListActionListener so list rows can report taps on their inner buttons, such as
 * download, favourite or composer info, back through onItemAction.
 */
class MainActivity : AppCompatActivity(), ListActionListener {
    /**
     * refreshList compares modes against INFO with compareTo, so a mode inserted before INFO would
     * stop hiding its header when the list is empty.
     */
    private enum class ListMode {
        // Declaration order matters: the modes after INFO are song lists
        COMPOSER, INFO, ALL_MUSIC, PLAYLIST, DOWNLOADED
    }

    /**
     * Starts as ALL_MUSIC, so the first refreshList in initViews builds the selected composer's
     * top-level songs and, through updateControls, fills the play queue.
     */
    private var listMode = ListMode.ALL_MUSIC
    private var composerFilter = false
    /**
     * Composer id passed straight to the database helper for songs and details; 1 is the starting
     * value and is also what the info tab resets it to.
     */
    private var selectedComposerId = 1
    /**
     * -1 means the top level; otherwise it is the id of the group song whose parts are listed and
     * queued. parentSongIndex is that group's row in the parent list, so stepping past its first
     * or last part returns there.
     */
    private var parentSongId = -1
    private var parentSongIndex = -1
    /**
     * Indexes songs, the play queue, not the displayed list; updateControls sets it to -1 when the
     * queue is empty, and playSong then returns without playing.
     */
    private var currentSongIndex = 0

    private var mediaPlayer: MediaPlayer? = null
    private lateinit var downloaderViewModel: DownloaderViewModel

    // Set while a download runs; the rate prompt is only considered after it
    private var ratePending = false

    private lateinit var dbHelper: SqliteDatabaseHelper
    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusRequest: AudioFocusRequest

    /**
     * Kept because the permission result arrives later in a separate callback, and startDownload
     * looks the song up again by this id.
     */
    private var tappedSongId = 0
    /**
     * Music stream level saved when the volume toggle mutes, restored when it is checked again; it
     * is 0 until the first mute.
     */
    private var savedVolume = 0
    /**
     * True only between a focus loss that paused audible playback and the next focus gain.
     */
    private var resumeOnFocus = false
    /**
     * songs is what playback walks; currentSongs is what refreshList last displayed. They can
     * differ, because updateControls skips reloading the queue while a song plays, so switching
     * tabs keeps the playing queue.
     */
    private var songs: ArrayList<Song> = ArrayList()
    private var currentSongs: ArrayList<Song> = ArrayList()
    private lateinit var listAdapter: ItemListAdapter
    /**
     * Holds only the most recent Timer; setProgressTimer(false) cancels just that one.
     */
    private var progressTimer: Timer? = null

    /**
     * Matched in onRequestPermissionsResult; requestPermission also starts the download at once
     * for this code when the permission is already granted.
     */
    private val storageRequestCode = 1

    /**
     * Returning true marks the tapped item as selected; the more-apps item returns false, so the
     * bar keeps its current selection while the store page opens.
     */
    private val navListener =
        BottomNavigationView.OnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.navigationAllMusic -> {
                    // Leave the composer's songs mode: back to the composer list or up from a group
                    if (composerFilter && StoreLinks.isComposerListEnabled(this)) {
                        composerFilter = false
                        if (parentSongId == -1) {
                            listMode = ListMode.COMPOSER
                        } else {
                            parentSongId = -1
                            parentSongIndex = -1
                        }
                        refreshList()
                    } else {
                        // parentSongId is not reset on this path, so the tab shows the current
                        // composer's songs at whatever group level was open.
                        listMode = ListMode.ALL_MUSIC
                        refreshList()
                    }
                }
                R.id.navigationComposerInfo -> {
                    listMode = ListMode.INFO
                    // The info tab shows composer 1's details, whatever composer was selected
                    // before.
                    selectedComposerId = 1
                    refreshList()
                }
                R.id.navigationMyPlayList -> {
                    listMode = ListMode.PLAYLIST
                    refreshList()
                }
                R.id.navigationDownloads -> {
                    listMode = ListMode.DOWNLOADED
                    refreshList()
                }
                R.id.navigationMoreApps -> {
                    rateApp()
                    return@OnNavigationItemSelectedListener false
                }
                else -> return@OnNavigationItemSelectedListener false
            }
            true
        }

    /**
     * A stored store setting of 1 opens the alternate store page; any other value, including the 0
     * passed as the default, opens the regular page.
     */
    private fun rateApp() {
        if (RatePrefs.getInt(this, RatePrefs.storeKey, 0, "SETTING") == 1) {
            StoreLinks.openAlternateStorePage(this, packageName)
        } else {
            StoreLinks.openStorePage(this, packageName)
        }
        // Mark as "user has actioned" — disables further auto-prompts
        RatePrefs.putInt(this, RatePrefs.ratedKey, ACTIONED_VALUE, "userRate")
    }

    private var audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // Every kind of loss pauses, including the duckable one. resumeOnFocus is set only if
            // something was playing, so regaining focus never starts playback the user had paused.
            // A transient loss keeps the focus request, so the regain is delivered.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.play)
                pausePlayback(focusChange != AudioManager.AUDIOFOCUS_LOSS)
                resumeOnFocus = true
            }
            // On regain, resumePlayback continues from the paused position unless the seek bar
            // reads 0, in which case it starts the song again through playSong.
            AudioManager.AUDIOFOCUS_GAIN -> if (mediaPlayer != null && resumeOnFocus) {
                findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.pause)
                resumePlayback()
                resumeOnFocus = false
            }
        }
    }
    /**
     * Runs when a song ends. Repeat replays the same index, shuffle jumps to a random index, and
     * otherwise playNextSong advances. With a one-song queue and neither mode on, playback just
     * stays stopped with the display reset.
     */
    private var completionListener = MediaPlayer.OnCompletionListener {
        resetPlayerState()
        if (findViewById<CheckBox>(R.id.btnRepeat).isChecked) {
            // Repeat replays currentSongIndex here; playNextSong only wraps at the end of a list,
            // so single-song repeat is handled in this listener.
            playSong()
            return@OnCompletionListener
        }
        if (songs.size > 1) {
            if (findViewById<CheckBox>(R.id.btnShuffle).isChecked) {
                // Pick a random song; a group is entered at its first song
                currentSongIndex = Random().nextInt(songs.size)
                if (songs[currentSongIndex].hasParts()) {
                    parentSongId = songs[currentSongIndex].getId()
                    parentSongIndex = currentSongIndex
                    currentSongIndex = 0
                    loadSongsForList()
                }
                playSong()
            } else {
                playNextSong()
            }
        }
        logState()
    }
    /**
     * Returning true tells MediaPlayer the error was handled, so the completion listener is not
     * called afterwards and no next song starts.
     */
    private var errorListener = MediaPlayer.OnErrorListener { _, what, extra ->
        when (what) {
            // A player whose media server died cannot be reused, so it is released and replaced;
            // createPlayer attaches the same wake mode and listeners.
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                FirebaseCrashlytics.getInstance().recordException(Exception("MEDIA_ERROR_SERVER_DIED"))
                mediaPlayer?.release()
                mediaPlayer = null
                createPlayer()
            }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> FirebaseCrashlytics.getInstance().recordException(Exception("MEDIA_ERROR_UNKNOWN with extra param $extra"))
        }
        // The no-internet text is appended, after a space, only when the network check fails.
        Toast.makeText(this, "${getString(R.string.error_msg)}${if (!MediaUtils.isNetworkAvailable(this)) " ${getString(R.string.no_internet)}" else ""}",
            Toast.LENGTH_LONG).show()
        stopPlayback()
        true
    }
    /**
     * Walks a two-level queue: landing on a group descends into its parts, and passing the end of
     * a group's parts climbs back up and continues after the group. Example: top list [A, G, B], G
     * with parts [g1, g2]. From g2 the index becomes 2, past the parts, so the top list is
     * reloaded, currentSongIndex becomes G's row 1, and the recursive call moves on to B.
     */
    private fun playNextSong() {
        // Clearing before the index moves removes the playing mark from the database and both
        // lists for the song being left.
        clearSongStates()
        currentSongIndex++
        if (currentSongIndex >= songs.size) {
            if (findViewById<CheckBox>(R.id.btnRepeat).isChecked) {
                //Repeat top-level playlist
                currentSongIndex = 0
                // With repeat on, the current queue restarts at row 0; parentSongIndex becomes 0
                // because a group found there sits at row 0 of this list.
                if (songs[currentSongIndex].hasParts()) {
                    //move down one list level
                    parentSongId = songs[currentSongIndex].getId()
                    parentSongIndex = 0
                    loadSongsForList()
                }
                playSong()
            } else if(parentSongId != -1){
                // Move up one list level to higher level list
                parentSongId = -1
                currentSongIndex = parentSongIndex
                parentSongIndex = -1
                loadSongsForList()
                playNextSong()
            } else { // top list end reached and repeat is off
                // Undoes the increment so the index stays on the last valid row, and a later play
                // press restarts that song.
                currentSongIndex--
                stopPlayback()
            }
        } else { // Play next in list or go down one list level
            // parentSongIndex records the group's row, so climbing out of its parts resumes right
            // after it.
            if (songs[currentSongIndex].hasParts()) {
                // move down one list level
                parentSongId = songs[currentSongIndex].getId()
                parentSongIndex = currentSongIndex
                currentSongIndex = 0
                loadSongsForList()
            }
            playSong()
        }
        logState()
    }
    /**
     * Mirror of playNextSong that walks backwards, but stepping back onto a group enters it at its
     * first part, index 0, not its last. Example: top [A, G, B], G with parts [g1, g2]. From g1
     * the index becomes -1, so the top list is reloaded, the index is set to G's row 1, and the
     * recursive call lands on A at 0.
     */
    private fun playPreviousSong() {
        currentSongIndex--
        clearSongStates()

        if(currentSongIndex < 0) {
            if (findViewById<CheckBox>(R.id.btnRepeat).isChecked) {
                //Repeat top-level playlist
                currentSongIndex = songs.size - 1
                if (songs[currentSongIndex].hasParts()) {
                    //move down one list level
                    parentSongId = songs[currentSongIndex].getId()
                    parentSongIndex = currentSongIndex
                    currentSongIndex = 0
                    loadSongsForList()
                }
                playSong()
            } else if(parentSongId != -1) {
                // Move up one list level to higher level list
                parentSongId = -1
                currentSongIndex = parentSongIndex
                parentSongIndex = -1
                loadSongsForList()
                playPreviousSong()
            } else { // Top list start reached and repeat is off
                // Restores index 0 so a later play press starts the first song.
                currentSongIndex++
                stopPlayback()
            }
        } else {
            if (songs[currentSongIndex].hasParts()) {
                // move down one list level
                parentSongId = songs[currentSongIndex].getId()
                parentSongIndex = currentSongIndex
                currentSongIndex = 0
                loadSongsForList()
                // Redraws the screen for the new parentSongId, so in ALL_MUSIC mode the group's
                // parts are listed.
                refreshList()
            }
            playSong()
        }
        logState()
    }
    /**
     * Plays songs[currentSongIndex]. Focus is requested first, so a refusal leaves the current
     * player untouched. The player is reset on each call, returning it to the idle state that
     * setDataSource requires.
     */
    private fun playSong() {
        //Request focus
        if (requestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance()
                .recordException(Exception("AUDIOFOCUS REQUEST NOT GRANTED"))
            return
        }

        // Stop anything currently playing so play works while a previous song is playing
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            // Stops the old song and clears its title, times, playing marks and timer before the
            // new source is set.
            mediaPlayer?.stop()
            resetPlayerState()
        }
        mediaPlayer?.reset()

        // An out-of-range index, such as -1 from an empty queue, returns with the player already
        // reset and nothing playing.
        if (!(currentSongIndex >= 0 && currentSongIndex < songs.size)) {
            return
        }
        val song = songs[currentSongIndex]
        // Only songs that need the network are blocked offline; a song marked downloaded passes
        // this check even when its file is gone.
        if (!song.isDownloaded() && !MediaUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Use locally downloaded file when available; fall back defensively
            // to streaming if the file was removed from storage externally.
            if (song.isDownloaded() && song.getLocalPath() != null) {
                Log.d("Location", song.getLocalPath().toString())
                val myFile = File(song.getLocalPath()!!)
                if (myFile.exists()) {
                    myFile.setReadable(true)
                    val fis = FileInputStream(myFile)
                    // API 21 and up get content-type attributes; older versions get the deprecated
                    // music stream type. Each of the three data-source branches makes the same
                    // choice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer?.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                    } else {
                        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    }
                    // The player keeps its own copy of the descriptor, so the stream is closed
                    // after.
                    fis.use { mediaPlayer?.setDataSource(it.fd) }
                } else {
                    // File missing — reset DB state and fall back to streaming
                    song.setDownloaded(false)
                    song.setLocalPath(null)
                    dbHelper.updateSong(song)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer?.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                    } else {
                        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    }
                    mediaPlayer?.setDataSource(song.getUrl()) // set the file to be played
                }
            } else {
                //Get the data URI and prepare media player
                Log.d("Location", song.getUrl())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaPlayer?.setAudioAttributes(
                        AudioAttributes.Builder()
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                            .build())
                } else {
                    mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                }
                mediaPlayer?.setDataSource(song.getUrl()) // set the file to be played
            }
            // prepareAsync returns at once; the prepared listener starts playback, and until then
            // showProgress keeps the loading overlay visible.
            mediaPlayer?.prepareAsync()
            showProgress()
            // Player on Prepare Listener
            mediaPlayer?.setOnPreparedListener { // Player is prepared
                hideProgress()
                mediaPlayer?.start()
                findViewById<TextView>(R.id.songTitle).text = song.getName()
                findViewById<TextView>(R.id.songTitle).isSelected = true // Start the scroll
                // state 1 marks the row as playing, and setSongPlaying is also called for the parent
                // group.
                song.setPlayingState(1)
                // A parent id of -1 means the song sits at the top level.
                if (song.getParentId() != -1) dbHelper.setSongPlaying(song.getParentId())
                dbHelper.updateSong(song)
                // Rebuilds the rows from the database so the new playing state is drawn.
                refreshList()
                // Both labels are filled at once; the timer started below refreshes them every 200
                // ms.
                findViewById<TextView>(R.id.currentDuration).text = MediaUtils.formatTime(mediaPlayer?.currentPosition?.toLong() ?: 0L)
                findViewById<TextView>(R.id.totalDuration).text = MediaUtils.formatTime(mediaPlayer?.duration?.toLong() ?: 0L)
                findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.pause)
                setProgressTimer(true) //Start the progress timer
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the list mode and the three navigation indexes to the debug log after transport
     * actions.
     */
    private fun logState() {
        Log.d("LOG", "CurrentListMode:$listMode\nParentSongId:$parentSongId\nParentSongIndex:$parentSongIndex\ncurrentSongIndex:$currentSongIndex")
    }

    /**
     * Rebuilds the ListView adapter from the database for listMode. The song-list modes also
     * replace currentSongs and call updateControls. That call reloads the queue and resets the
     * controls only while nothing plays.
     */
    private fun refreshList() {
        val listItems = ArrayList<ListItem>()
        when (listMode) {
            ListMode.COMPOSER -> {
                findViewById<TextView>(R.id.listHeader).visibility = View.VISIBLE
                val composers = dbHelper.getComposers() // Get All Composers from Composers Table
                // The header takes the first composer in the returned list, so this branch expects
                // the composer table to have at least one entry.
                val cName = dbHelper.getComposerName(composers[0].getId())
                findViewById<TextView>(R.id.listHeader).text = cName
                for (composer in composers) {
                    listItems.add(ComposerListItem(composer, this))
                }
                listAdapter = ItemListAdapter(this, listItems)
                findViewById<ListView>(R.id.mainList).adapter = listAdapter
            }
            ListMode.INFO -> {
                //Top Title
                findViewById<TextView>(R.id.listHeader).visibility = View.VISIBLE
                // The returned details object is added as the only row, so the info screen is a
                // one-item list; the !! expects selectedComposerId to exist.
                val composerHeader = dbHelper.getComposerDetails(selectedComposerId)
                findViewById<TextView>(R.id.listHeader).text = composerHeader!!.getName()
                listItems.add(composerHeader)
                listAdapter = ItemListAdapter(this, listItems)
                findViewById<ListView>(R.id.mainList).adapter = listAdapter
            }
            ListMode.ALL_MUSIC -> {
                if (parentSongId == -1) { //Composer's top level list
                    findViewById<TextView>(R.id.listHeader).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.listHeader).text = getString(R.string.songs)
                    currentSongs = dbHelper.getSongsByComposer(selectedComposerId)
                    for (song in currentSongs) {
                        // Playlist and all-music rows pass 0 as the first argument; only the
                        // downloads branch passes 1.
                        listItems.add(SongListItem(0, song, this, this))
                    }
                } else { //Songs of a group, titled with the group's song
                    findViewById<TextView>(R.id.listHeader).visibility = View.VISIBLE
                    val parentSong = dbHelper.getSongById(parentSongId)
                    findViewById<TextView>(R.id.listHeader).text = parentSong!!.getName()
                    currentSongs = dbHelper.getSongParts(parentSongId)
                    for (song in currentSongs) {
                        listItems.add(SongListItem(0, song, this, this))
                    }
                }
                listAdapter = ItemListAdapter(this, listItems)
                findViewById<ListView>(R.id.mainList).adapter = listAdapter
                updateControls()
            }
            ListMode.PLAYLIST -> {
                // The ListView shows this empty-view text when the adapter has no rows.
                findViewById<TextView>(R.id.emptyView).text = getString(R.string.no_song_my_playlist)
                findViewById<TextView>(R.id.listHeader).text = getString(R.string.my_playlist)
                currentSongs = dbHelper.getFavouriteSongs()
                for (song in currentSongs) {
                    listItems.add(SongListItem(0, song, this, this))
                }
                listAdapter = ItemListAdapter(this, listItems)
                findViewById<ListView>(R.id.mainList).adapter = listAdapter
                updateControls()
            }
            ListMode.DOWNLOADED -> {
                findViewById<TextView>(R.id.emptyView).text = getString(R.string.no_song_download)
                findViewById<TextView>(R.id.listHeader).text = getString(R.string.downloads)
                currentSongs = dbHelper.getDownloadedSongs()
                for (song in currentSongs) {
                    listItems.add(SongListItem(1, song, this, this))
                }
                listAdapter = ItemListAdapter(this, listItems)
                findViewById<ListView>(R.id.mainList).adapter = listAdapter
                updateControls()
            }
        }
        //Show/Hide title
        if (listMode.compareTo(ListMode.INFO) > 0) {  // Song lists show their title only when not empty
            // For example, an empty playlist hides the header and leaves only the empty view's
            // message.
            if (listAdapter.count > 0) {
                findViewById<TextView>(R.id.listHeader).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.listHeader).visibility = View.GONE
            }
        }
    }

    /**
     * Fills the play queue to match listMode and the group level. PLAYLIST and DOWNLOADED never
     * enter groups, so the parent fields are cleared there. Their queue is replaced only when
     * currentSongs is non-empty, otherwise the old queue stays. INFO leaves songs unchanged.
     */
    private fun loadSongsForList() {
        when (listMode) {
            ListMode.COMPOSER, ListMode.ALL_MUSIC -> {
                songs = if (parentSongId == -1) {
                    dbHelper.getSongsByComposer(selectedComposerId)
                } else {
                    dbHelper.getSongParts(parentSongId)
                }
            }
            ListMode.PLAYLIST -> {
                parentSongIndex = -1
                parentSongId = -1
                if (currentSongs.size > 0) {
                    songs = dbHelper.getFavouriteSongs()
                }
            }
            ListMode.DOWNLOADED -> {
                parentSongIndex = -1
                parentSongId = -1
                if (currentSongs.size > 0) {
                    songs = dbHelper.getDownloadedSongs()
                }
            }
            else -> {
            }
        }
        logState()
    }
    /**
     * Clears the playing mark in three places that must agree: the database, the queue objects and
     * the displayed objects. It then redraws. listAdapter is lateinit, so this must not run before
     * the first refreshList.
     */
    private fun clearSongStates() {
        dbHelper.clearPlaying()
        for (song in songs) {
            song.setPlayingState(0)
        }
        for (song in currentSongs)
        {
            song.setPlayingState(0)
        }
        listAdapter.notifyDataSetChanged()
    }

    // While nothing plays, reload the play queue and enable the controls only if it has songs
    private fun updateControls() {
        try {
            // While a song plays nothing changes, so the playing song keeps its queue and index
            // across list changes.
            if (mediaPlayer == null || mediaPlayer?.isPlaying != true) {
                loadSongsForList()
                resetPlayerState()
                if (songs.size > 0) {
                    Log.d("LOG", "PLay enabled")
                    findViewById<ImageButton>(R.id.btnPlay).isEnabled = true
                    findViewById<ImageButton>(R.id.btnNext).isEnabled = true
                    findViewById<ImageButton>(R.id.btnPrevious).isEnabled = true
                    // The index goes back to the first row; the -1 set below makes playSong return
                    // without playing.
                    currentSongIndex = 0
                } else {
                    findViewById<ImageButton>(R.id.btnPlay).isEnabled = false
                    findViewById<ImageButton>(R.id.btnNext).isEnabled = false
                    findViewById<ImageButton>(R.id.btnPrevious).isEnabled = false
                    currentSongIndex = -1
                }
            }
        } catch (e: Exception) {
            // Exceptions here are only printed, leaving the buttons as they were.
            e.printStackTrace()
        }
    }

    /**
     * Yes and No both store ACTIONED_VALUE under ratedKey, which maybeShowRateDialog reads to stop
     * further prompts. Not now only dismisses, so the prompt can come back after more downloads.
     */
    private fun showRateDialog() {
        val dialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialDialog).setView(R.layout.dialog_rate).show()
        dialog.findViewById<TextView>(R.id.dialogText)?.setText(R.string.rate_title)
        dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener(DismissClickListener(dialog))
        dialog.findViewById<LinearLayout>(R.id.btnYes)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                // Same store choice as rateApp: 1 opens the alternate page.
                if (RatePrefs.getInt(this@MainActivity,
                        RatePrefs.storeKey,
                        0,
                        "SETTING") == 1)
                {
                    StoreLinks.openAlternateStorePage(this@MainActivity, packageName)
                } else {
                    StoreLinks.openStorePage(this@MainActivity, packageName)
                }
                RatePrefs.putInt(this@MainActivity,
                    RatePrefs.ratedKey,
                    ACTIONED_VALUE,
                    "userRate")
                dialog.dismiss()
            }
        })
        dialog.findViewById<LinearLayout>(R.id.btnNo)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                RatePrefs.putInt(this@MainActivity,
                    RatePrefs.ratedKey,
                    ACTIONED_VALUE,
                    "userRate")
                dialog.dismiss()
            }
        })
    }

    /**
     * resetPlayerState runs even when nothing is playing, so the display is cleared in every case.
     * stop() is called only on a playing player, so a paused player is left as it is.
     */
    private fun stopPlayback() {
        resetPlayerState()
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            setProgressTimer(false)
            mediaPlayer?.stop()
            return
        }
    }

    /**
     * Resumes a paused player at its position. A null player or a seek bar at 0 means there is
     * nothing to resume, so playSong starts songs[currentSongIndex] from the beginning.
     */
    private fun resumePlayback() {
        if (mediaPlayer == null || findViewById<SeekBar>(R.id.songProgress).progress <= 0) {
            playSong()
            return
        }

        //Request focus
        if (requestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance()
                .recordException(Exception("AUDIOFOCUS REQUEST NOT GRANTED"))
            return
        }
        mediaPlayer?.start()
        setProgressTimer(true)
        // The index must be in range here; the song is marked playing again because pausePlayback
        // cleared every mark.
        val song = songs[currentSongIndex]
        song.setPlayingState(1)
        dbHelper.updateSong(song)
        refreshList()
        findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.pause)
    }

    /**
     * keepFocus is true only for transient focus losses, so the regain callback can resume; a
     * pause from the play button abandons focus.
     */
    private fun pausePlayback(keepFocus: Boolean = false) {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            clearSongStates ()
            mediaPlayer?.pause()
            if (!keepFocus) abandonAudioFocus()
            setProgressTimer(false)
            findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.play)
        }
    }

    /**
     * API 26 and up use the request built in initViews; older versions pass the listener directly.
     * Callers accept only AUDIOFOCUS_REQUEST_GRANTED, so a delayed result goes down the same path
     * as a refusal.
     */
    private fun requestAudioFocus(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(audioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /**
     * Passes the same request object or listener used by requestAudioFocus, which the platform
     * uses to match the earlier request.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusListener)
        }
    }

    /**
     * Each true call creates a new Timer that first ticks after 200 ms and then every 200 ms.
     * false cancels only the latest one, so a true call should follow a false call, or the earlier
     * timer keeps running.
     */
    fun setProgressTimer(set: Boolean) {
        if (set) {
            progressTimer = Timer()
            progressTimer?.schedule(object : TimerTask() {
                override fun run() {
                    updateProgress()
                }
            }, 200, 200)
        } else {
            progressTimer?.cancel()
        }
    }

    /**
     * Runs on the timer thread; runOnUiThread moves the MediaPlayer queries and view updates to
     * the main thread. Nothing changes while paused, so the bar keeps its position, which
     * resumePlayback and the play button read to choose between resume and restart.
     */
    fun updateProgress() {
        runOnUiThread {
            try {
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    findViewById<TextView>(R.id.currentDuration).text =
                        MediaUtils.formatTime(mediaPlayer?.currentPosition?.toLong() ?: 0L)
                    findViewById<TextView>(R.id.totalDuration).text =
                        MediaUtils.formatTime(mediaPlayer?.duration?.toLong() ?: 0L)
                    // Updating progress bar
                    findViewById<SeekBar>(R.id.songProgress).progress =
                        MediaUtils.getProgressPercentage(mediaPlayer?.currentPosition?.toLong() ?: 0L, mediaPlayer?.duration?.toLong() ?: 0L)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    private fun showProgress() {
        findViewById<FrameLayout>(R.id.progressLayout).visibility = View.VISIBLE
    }
    private fun hideProgress() {
        findViewById<FrameLayout>(R.id.progressLayout).visibility = View.INVISIBLE
    }

    /**
     * Returns the player area to its idle look and stops the timer, but does not stop the
     * MediaPlayer. The zeroed seek bar makes the next play press restart rather than resume.
     */
    private fun resetPlayerState() {
        findViewById<TextView>(R.id.songTitle).text = ""
        findViewById<TextView>(R.id.currentDuration).text = "--:--"
        findViewById<TextView>(R.id.totalDuration).text = "--:--"
        findViewById<SeekBar>(R.id.songProgress).progress = 0
        findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.play)
        clearSongStates()
        setProgressTimer(false)
        hideProgress()
    }

    /**
     * The partial wake mode keeps the CPU running during playback with the screen off. The
     * listeners are attached here so a replacement player from the error path behaves the same.
     */
    private fun createPlayer() {
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        mediaPlayer!!.setOnCompletionListener(completionListener)
        mediaPlayer!!.setOnErrorListener(errorListener)
    }

    /**
     * Needs dbHelper from onCreate. The order matters: the player and audio manager exist before
     * any listener can fire, and refreshList creates listAdapter before clearSongStates runs.
     * refreshList also fills songs through updateControls before the buttons are enabled below.
     */
    private fun initViews() {
        createPlayer()
        PreferenceManager.getDefaultSharedPreferences(this)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Below API 26 audioFocusRequest stays unset; requestAudioFocus and abandonAudioFocus read
        // it only on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusListener)
                .build()
        }
        // The view is added to its container before loadAd, which sizes the banner from the
        // container's width.
        adView = AdView(this)
        findViewById<FrameLayout>(R.id.adViewContainer).addView(adView)
        loadAd()
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // The high-performance Wi-Fi lock is held from here until onDestroy releases it.
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifiLock")
        wifiLock?.acquire()
        val powerManager: PowerManager =
            getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "antonio_vivaldi:wakeLock.")
        // 10 * 60 * 1000 = 600,000 ms; the lock releases itself after that even if the activity is
        // still open.
        wakeLock?.acquire(10 * 60 * 1000L /*10 minutes*/)
        refreshList()
        findViewById<ListView>(R.id.mainList).emptyView = findViewById<TextView?>(R.id.emptyView)
        findViewById<ListView>(R.id.mainList).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                // position is the row in the displayed list, and it is used as an index into
                // songs. The queue is reloaded first so it matches the displayed list.
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (listAdapter.getItem(position) is SongListItem) {
                        clearSongStates()
                        val song = (listAdapter.getItem(position) as SongListItem).song
                        if(song.hasParts()) {
                            // Enter the group and play its first song
                            parentSongId = song.getId()
                            // currentSongIndex is set after this call because updateControls
                            // inside refreshList can reset it while nothing plays.
                            refreshList()
                            // The return point is the group's row, its index in the parent list.
                            parentSongIndex = position
                            currentSongIndex = 0
                            loadSongsForList()
                            playSong()
                        } else { // Same list level
                            loadSongsForList()
                            currentSongIndex = position
                            playSong()
                        }
                    }
                    logState()
                }
            }
        findViewById<ImageButton>(R.id.btnPlay).setOnClickListener{ // Play
            // When not playing, a seek bar above 0 means a paused song to resume. Otherwise the
            // current row starts, after first entering it if it is a group. The button is disabled
            // for an empty queue, which keeps currentSongIndex in range.
            if (!(mediaPlayer != null && mediaPlayer!!.isPlaying)) {
                if (findViewById<SeekBar>(R.id.songProgress).progress > 0) {
                    resumePlayback()
                } else {
                    if(songs[currentSongIndex].hasParts()) {
                        parentSongId = songs[currentSongIndex].getId()
                        parentSongIndex = currentSongIndex
                        currentSongIndex = 0
                        loadSongsForList()
                        refreshList()
                        playSong()
                    } else {
                        playSong()
                    }
                }
            } else {
                pausePlayback()
            }
            logState()
        }
        // Unchecked saves the music level and mutes the stream; checked restores the saved level.
        // Flag 0 changes the volume without showing the system volume panel.
        findViewById<ToggleButton>(R.id.btnVolume).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
            } else {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            }
        }
        findViewById<CheckBox>(R.id.btnShuffle).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Shuffle and repeat exclude each other
                if (isChecked) {
                    findViewById<CheckBox>(R.id.btnRepeat).isChecked = false
                }
            }
        })
        findViewById<CheckBox>(R.id.btnRepeat).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Shuffle and repeat exclude each other
                if (isChecked) {
                    findViewById<CheckBox>(R.id.btnShuffle).isChecked = false
                }
            }
        })
        findViewById<SeekBar>(R.id.songProgress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Keep the bar at zero while nothing is playing
                if (mediaPlayer == null || !(mediaPlayer != null && mediaPlayer!!.isPlaying)) {
                    findViewById<SeekBar>(R.id.songProgress).progress = 0
                    return
                }
                // Only user drags seek; the timer's own updates arrive with fromUser false. The
                // timer is stopped during seekTo so a tick cannot redraw the old position, then a
                // fresh timer is started.
                if (fromUser) {
                    setProgressTimer(false)
                    val position = MediaUtils.progressToPosition(progress, mediaPlayer?.duration ?: 0)
                    mediaPlayer?.seekTo(position) // Seek to that position
                    setProgressTimer(true)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        if (!MediaUtils.isNetworkAvailable(this) && dbHelper.getDownloadedSongs().size == 0) {
            // Offline with nothing downloaded
            Toast.makeText(this, R.string.not_playable, Toast.LENGTH_LONG).show()
        } else if (!MediaUtils.isNetworkAvailable(this)) {
            // Offline with at least one downloaded song shows only this shorter no-internet
            // warning.
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
        }
        //check playable song, don't allow to play if none
        if (songs.size > 0) {
            // Player Ready to accept commands
            findViewById<ImageButton>(R.id.btnPlay).isEnabled = true
            findViewById<ImageButton>(R.id.btnNext).isEnabled = true
            findViewById<ImageButton>(R.id.btnPrevious).isEnabled = true
        } else {
            findViewById<ImageButton>(R.id.btnPlay).isEnabled = false
            findViewById<ImageButton>(R.id.btnNext).isEnabled = false
            findViewById<ImageButton>(R.id.btnPrevious).isEnabled = false
        }
        findViewById<BottomNavigationView>(R.id.navigationBar).setOnNavigationItemSelectedListener(navListener)
        // Shares the app name followed by the share-link prefix and package name as plain text
        // through the system chooser.
        findViewById<ImageButton>(R.id.btnAbout).setOnClickListener{
            // Create the text message with a string
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.app_name) + " " + StoreLinks.shareLinkPrefix + packageName)
                type = "text/plain"
            }
            startActivity(Intent.createChooser(sendIntent, "Share with"))
        }
        findViewById<ImageButton>(R.id.btnNext).setOnClickListener{ // Next Button
            playNextSong()
        }
        findViewById<ImageButton>(R.id.btnPrevious).setOnClickListener{ // Previous Button
            playPreviousSong()
        }
        // Clears playing marks in the database and the loaded songs at startup, so no row opens
        // marked as playing.
        clearSongStates()
    }

    // ITEM CLICK LISTENERS
    override fun onItemAction(actionType: ListItemType, itemView: View, id: Int) {
        // Stored first so a later startDownload, possibly after a permission prompt, can find the
        // tapped song.
        tappedSongId = id
        // The same download button id means download on normal song rows and delete on downloaded
        // rows; actionType tells them apart.
        if (actionType == ListItemType.SONG_LIST_ITEM && itemView.id == R.id.song_download) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_storage_rationale,
                storageRequestCode)
        } else if (actionType == ListItemType.DOWNLOADED_LIST_ITEM && itemView.id == R.id.song_download) { // This is a delete
            val song = dbHelper.getSongById(id)
            if (song != null) {
                // The database entry is cleared even when the file is already missing or cannot be
                // deleted; the toast appears only after an actual delete.
                if (song.getLocalPath() != null) {
                    val fileToDelete = File(song.getLocalPath()!!)
                    if (fileToDelete.exists()) {
                        if (fileToDelete.delete()) {
                            Toast.makeText(this, R.string.complete, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                song.setDownloaded(false)
                song.setLocalPath(null)
                dbHelper.updateSong(song)
                refreshList()
            }
        } else if (actionType == ListItemType.COMPOSER_LIST_ITEM && itemView.id == R.id.composer_info) {
            listMode = ListMode.INFO
            selectedComposerId = id
            refreshList()
        } else if (actionType == ListItemType.COMPOSER_LIST_ITEM && itemView.id == R.id.composer_songs) {
            // Opening a composer's songs starts at its top level, with any open group closed.
            composerFilter = false
            listMode = ListMode.ALL_MUSIC //Show Composer's all music
            selectedComposerId = id
            parentSongId = -1
            refreshList()
        } else if (itemView.id == R.id.song_fav && (actionType == ListItemType.SONG_LIST_ITEM || actionType == ListItemType.DOWNLOADED_LIST_ITEM)) {
            // Only a redraw happens here; the rebuilt list reads favourites and downloads afresh
            // from the database.
            refreshList()
        }
    }

    // Permission tests and handling
    private fun requestPermission(permissions: String, rationale: Int, requestCode: Int) {
        // Storage permission is only requested up to Android P
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // If the permission is missing and the platform suggests a rationale, the request is
            // sent from the snackbar's OK action; otherwise it is sent at once. Either way the
            // answer arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, permissions) != PackageManager.PERMISSION_GRANTED) {
                // when denied before, show explanation
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions)) {
                    val snackbar = Snackbar.make(findViewById(R.id.mainLayout),
                        rationale, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.dialog_ok) {
                        ActivityCompat.requestPermissions(this,
                            arrayOf(permissions), requestCode)
                    }
                    snackbar.show()
                    (snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView).maxLines = 5
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(permissions), requestCode)
                }
            } else {
                // Permission already granted
                if (requestCode == storageRequestCode) {
                    startDownload()
                }
            }
        } else {
            // Above Android P the download starts without any permission request.
            startDownload()
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            storageRequestCode -> {
                // An empty grantResults, which the platform reports when the request is
                // interrupted, is treated as a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startDownload()
                } else {
                    // Permission denied: explanation message
                    val snackbar = Snackbar.make(findViewById(R.id.mainLayout),
                        R.string.permission_storage_denied, Snackbar.LENGTH_LONG)
                    snackbar.show()
                    (snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView).maxLines = 5
                }
            }
        }
    }

    /**
     * Allows one download at a time: while the view model reports IN_PROGRESS, a new request is
     * turned away with a toast. The song is looked up again by tappedSongId, since the tap and the
     * permission result can be far apart.
     */
    private fun startDownload() {
        if (downloaderViewModel.getDownloadState().value
            == DownloadState.IN_PROGRESS) {
            Toast.makeText(this, "Please wait for the current download to complete",
                Toast.LENGTH_SHORT).show()
            return
        }
        val song = dbHelper.getSongById(tappedSongId)
        if (song != null) {
            if (MediaUtils.isNetworkAvailable(this)) {
                downloaderViewModel.downloadSong(song)
            } else {
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(Exception("Song is null"))
        }
    }

    override fun onBackPressed() {
        when (listMode) {
            ListMode.COMPOSER -> finish()
            ListMode.ALL_MUSIC -> {
                // At top level, Back closes the activity; inside a group it returns to the
                // composer's top list.
                if (parentSongId == -1) {
                    listMode = ListMode.ALL_MUSIC
                    finish()
                } else { // Go up from a group list
                    parentSongId = -1
                    parentSongIndex = -1
                    refreshList()
                }
            }
            ListMode.INFO, ListMode.PLAYLIST, ListMode.DOWNLOADED -> {
                // Selecting the all-music item runs navListener as if the user had tapped it.
                findViewById<BottomNavigationView>(R.id.navigationBar).selectedItemId = R.id.navigationAllMusic
            }
        }
    }

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // dbHelper must be set before initViews, whose refreshList reads it.
        dbHelper = SqliteDatabaseHelper.getInstance(this)

        // Setup file downloader
        downloaderViewModel = ViewModelProvider(this).get(DownloaderViewModel::class.java)
        // The observer is bound to this activity's lifecycle, so state changes are delivered only
        // while it is started.
        downloaderViewModel.getDownloadState().observe(this, object : Observer<DownloadState?> {
            override fun onChanged(downloadState: DownloadState?) {
                if (downloadState == null) return
                when(downloadState) {
                    DownloadState.COMPLETE -> {

                        val sharedPref = this@MainActivity.getSharedPreferences(packageName, Context.MODE_PRIVATE)
                        // A missing id reads as -1 and a missing path as null. If no song is
                        // found, the update is skipped but the list still refreshes and the toast
                        // still shows.
                        val localSongId: Int = sharedPref.getInt("song_id", -1)
                        val localPath: String? = sharedPref.getString("song_path", null)
                        val song =  dbHelper.getSongById(localSongId)
                        song?.setDownloaded(true)
                        song?.setLocalPath(localPath)
                        if (song != null) {
                            dbHelper.updateSong(song)
                        }
                        refreshList()
                        Toast.makeText(this@MainActivity, R.string.complete, Toast.LENGTH_LONG).show()
                        // Consider the rate dialog a moment after a finished download
                        Handler().postDelayed({ maybeShowRateDialog() }, 3000)
                    }
                    DownloadState.FAILED -> {
                        FirebaseCrashlytics.getInstance().recordException(Exception("DOWNLOAD FAILED"))
                        Toast.makeText(this@MainActivity, "${getString(R.string.error_msg)}. ${getString(R.string.unable_to_dl)}", Toast.LENGTH_LONG).show()
                       }
                    DownloadState.IN_PROGRESS -> {
                        Toast.makeText(this@MainActivity, "${resources.getString(R.string.downloading)}...", Toast.LENGTH_LONG).show()
                        // Signal that a rate prompt may be appropriate once download finishes
                        ratePending = true
                    }
                    DownloadState.ERROR_MEDIA_NOT_MOUNTED -> {
                        FirebaseCrashlytics.getInstance().recordException(Exception("ERROR_MEDIA_NOT_MOUNTED"))
                        Toast.makeText(this@MainActivity, "${getString(R.string.error_msg) }. ${getString(R.string.unable_to_dl)}", Toast.LENGTH_LONG).show() }
                }
            }
        })
        initViews()
    }
    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaves no row marked as playing in the database after the activity ends.
        clearSongStates()
        progressTimer?.cancel()
        mediaPlayer?.release()
        abandonAudioFocus()
        wifiLock?.release()
        // The wake lock is released only while held, since its 10-minute timeout may already have
        // released it.
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock?.release()
        }
    }

    /** Offers the rate dialog on every [rateInterval]th finished download until the user has responded. */
    fun maybeShowRateDialog() {
        // ratePending is set by an IN_PROGRESS state, so only completions of a started download
        // count, each start at most once.
        if (!ratePending) return
        ratePending = false

        val counter = RatePrefs.getInt(this, RatePrefs.downloadCountKey, 0, "userRate")
        // With rateInterval 3 and a stored counter of 0, the check runs and the counter becomes 1.
        // The next downloads move it to 2 and 3. At 3, 3 rem 3 = 0, so the check runs again and
        // the counter returns to 1. Downloads 1, 4, 7 and so on qualify.
        if (counter.rem(rateInterval) == 0) {
            // Restart the count and show the dialog if not rated yet
            RatePrefs.putInt(this, RatePrefs.downloadCountKey, 1, "userRate")
            if (RatePrefs.getInt(this, RatePrefs.ratedKey, 0, "userRate") == 0
                && !this.isFinishing)
            {
                showRateDialog()
            }
        } else {
            RatePrefs.putInt(this, RatePrefs.downloadCountKey, counter + 1, "userRate")
        }
    }

    /**
     * Load an ad into the AdView
     */
    private lateinit var adView: AdView
    /**
     * The unit id and size must be set before loadAd; the size is computed once, when initViews
     * runs during onCreate.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        adView.apply {
            adUnitId = getString(R.string.banner_ad_id)
            adSize = buildAdSize()
        }.loadAd(adRequest)
    }

    /**
     * Anchored adaptive banners take a width in dp. It is the container width in pixels, or the
     * screen width while the container is still unmeasured (width 0, as during onCreate), divided
     * by density. Example: 1080 px at density 2.75 gives 392.7, truncated to 392 dp.
     */
    private fun buildAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density

        val viewWidth =
            findViewById<FrameLayout>(R.id.adViewContainer).width.toFloat()
        val adWidthPixels = if (viewWidth == 0f) outMetrics.widthPixels.toFloat() else viewWidth
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    companion object {
        // The rate dialog is considered on every this many finished downloads
        private const val rateInterval = 3
        // RatePrefs.ratedKey value that disables further prompts
        private const val ACTIONED_VALUE = 1
    }
}
