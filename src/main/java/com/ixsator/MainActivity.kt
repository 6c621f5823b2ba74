/*
 * Runs a music player screen that lists songs, song parts, favourites, downloads or composer
 * entries from a SQLite helper, plays the chosen track with MediaPlayer from a local file or a
 * URL, and starts or removes downloads. A ListMode value together with parentSongId decides what
 * refreshSongList shows, while reloadSongQueue fills a separate songs queue; the play, next,
 * previous, completion and shuffle paths move through that queue with currentSongIndex. Choosing a
 * song that has parts swaps the queue for those parts and keeps the parent's position in
 * parentSongIndex, so running off either end returns to the parent queue. Wi‑Fi and wake locks are
 * acquired in initialize and released in onDestroy, while audio focus is requested on each play or
 * resume and abandoned on pause and destroy. Download progress arrives as LiveData states from
 * DownloaderViewModel, and a finished download may lead to a rating prompt.
 */
package com.ixsator

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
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
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavo.android.faltu_music.amadeus_mozart.R
import app.util.DownloaderViewModel
import app.util.DownloaderViewModel.DownloadState
import app.util.RatePrefs
import app.util.StoreLinks
import app.list.ComposerListItem
import app.list.ItemListAdapter
import app.list.ListItem
import app.list.SongListItem
import app.database.ListActionListener
import app.database.MediaUtils
import app.database.SqliteDatabaseHelper
import app.model.Song
import java.io.File
import java.io.FileInputStream
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * Implements ListActionListener so that each list row can report button taps back through
 * onItemAction.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), ListActionListener {
    /**
     * Index into songs of the track being played or selected. It is -1 after updateControlsEnabled
     * finds an empty queue, and it is set to 0 when a song's parts are entered.
     */
    private var currentSongIndex = 0
    /**
     * Composer whose songs the ALL_MUSIC list shows and whose details INFO shows. It starts at 1
     * and is changed by composer rows.
     */
    private var composerId = 1
    /**
     * Position of the parent song in the top-level queue while its parts are queued, and -1
     * otherwise. When a parts queue runs out, playNextSong and playPreviousSong restore
     * currentSongIndex from it.
     */
    private var parentSongIndex = -1
    /**
     * Id of the song whose parts are listed and queued; -1 means the plain song list.
     * refreshSongList and reloadSongQueue both branch on it.
     */
    private var parentSongId = -1
    private var listMode = ListMode.ALL_MUSIC

    private var adView: AdView? = null
    private var preferences: SharedPreferences? = null
    private var universalListAdapter: ItemListAdapter? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Playback queue indexed by currentSongIndex. Only reloadSongQueue fills it, so it can differ
     * from allSongs, which holds what the list shows.
     */
    private var songs: MutableList<Song> = ArrayList()

    /**
     * Set when a focus loss paused playback, so that a later focus gain resumes only that pause.
     */
    private var resumeOnFocusGain = false
    /**
     * Set by an IN_PROGRESS download state and cleared by checkRatePrompt, so a rate check runs
     * only after a download that this activity saw start.
     */
    private var awaitingRateCheck = false
    private var inComposerView = false
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Song id from the last row action. startDownload still reads it after the permission dialog
     * returns.
     */
    private var pendingSongId = 0

    /**
     * Request code for the storage permission. requestPermission and onRequestPermissionsResult
     * compare against it before starting a download.
     */
    private val storageRequestCode = 1
    /**
     * Sets how many finished downloads pass between rate prompts; see checkRatePrompt for the
     * counting.
     */
    private val ratePromptInterval = 3
    /**
     * Stream volume stored when the volume toggle mutes and put back when the toggle is checked
     * again. It is 0 until the first mute.
     */
    private var savedVolume = 0

    private var audioManager: AudioManager? = null
    /**
     * Songs now shown in the list. clearPlayingState resets both this list and songs, and
     * reloadSongQueue reads its size in the playlist and download modes.
     */
    private var allSongs: MutableList<Song> = ArrayList()
    /**
     * Holds only the timer from the latest setProgressUpdates(true) call.
     */
    private var progressTimer: Timer? = null
    private var downloaderViewModel: DownloaderViewModel? = null
    private var dbHelper: SqliteDatabaseHelper? = null
    /**
     * Built in initialize only on API 26 and later. requestAudioFocus and abandonAudioFocus
     * dereference it only on those versions.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Bound to the bottom navigation bar in initialize. Returning true from onNavigationSelected
     * lets the bar show that item as selected.
     */
    private val navigationListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item -> onNavigationSelected(item) }

    /**
     * Used both by the API 26+ focus request and by the older request and abandon calls. On older
     * versions the platform matches focus to this same instance.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        onAudioFocusChange(focusChange)
    }

    /**
     * Registered in createMediaPlayer, so a player rebuilt after a server death gets these same
     * listeners.
     */
    private val completionListener = MediaPlayer.OnCompletionListener { mp -> onPlaybackCompleted(mp) }

    private val errorListener = MediaPlayer.OnErrorListener { mp, what, extra -> onMediaError(mp, what, extra) }

    private fun onNextClick(view: View) {
        playNextSong()
    }

    private fun onPrevClick(view: View) {
        playPreviousSong()
    }

    /**
     * A tap on a song row replaces the queue. A song with parts enters its parts queue and starts
     * at part 0; any other song reloads the current queue and plays the tapped position. Rows
     * other than SongListItem are ignored. Example: tapping row 3, which has parts, sets
     * parentSongId to its id and parentSongIndex to 3, then plays the first part.
     */
    private fun onSongItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (universalListAdapter!!.getItem(position) is SongListItem) {
            clearPlayingState()
            val sli = universalListAdapter!!.getItem(position) as SongListItem
            val song = sli.song

            if (song.hasParts()) {
                parentSongId = song.getId()
                // refreshSongList runs before reloadSongQueue so the parts list is on screen; both
                // read parentSongId.
                refreshSongList()
                parentSongIndex = position
                currentSongIndex = 0
                reloadSongQueue()
                playCurrentSong()
            } else {
                reloadSongQueue()
                // The list position is used as the queue index, which holds as long as the list
                // and the queue come from the same query.
                currentSongIndex = position
                playCurrentSong()
            }
        }

        logState()
    }

    /**
     * Pauses if a track is playing. Otherwise a seek bar above 0 marks a paused track to resume,
     * and 0 means nothing is loaded, so the current queue entry starts, entering its parts first
     * if it has any.
     */
    private fun onPlayPauseClick(view: View) {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            pausePlayback()
        } else {
            if ((findView(R.id.songProgress) as SeekBar).progress > 0) {
                resumePlayback()
            } else {
                if (songs[currentSongIndex].hasParts()) {
                    parentSongId = songs[currentSongIndex].getId()
                    parentSongIndex = currentSongIndex
                    currentSongIndex = 0
                    reloadSongQueue()
                    refreshSongList()
                    playCurrentSong()
                } else {
                    playCurrentSong()
                }
            }
        }

        logState()
    }

    /**
     * Example: with stream volume 7, unchecking stores 7 and mutes to 0, and checking again sets
     * 7. Checking before any mute sets the volume to 0, since savedVolume starts at 0.
     */
    private fun onVolumeToggle(button: CompoundButton, isChecked: Boolean) {
        val am = audioManager!!

        if (isChecked) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        } else {
            savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        }
    }

    /**
     * Shuffle and repeat exclude each other: checking one unchecks the other, as onRepeatChanged
     * does the other way round.
     */
    private fun onShuffleChanged(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            (findView(R.id.btnRepeat) as CheckBox).isChecked = false
        }
    }

    /**
     * The ad view has to be attached to its container first, because getAdSize reads the
     * container's width.
     */
    private fun loadBannerAd() {
        adView!!.adUnitId = getString(R.string.banner_ad_id)
        adView!!.adSize = getAdSize()

        val request = AdRequest.Builder().build()
        adView!!.loadAd(request)
    }

    /**
     * The all-music item acts as a back step when inComposerView is set and StoreLinks enables the
     * composer list: from a parts list it returns to the song list, and from the song list it
     * switches to COMPOSER. Otherwise it shows ALL_MUSIC with the current parentSongId. The info
     * item always opens composer 1.
     */
    private fun onNavigationSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigationAllMusic -> {
                if (inComposerView && StoreLinks.isComposerListEnabled(this)) {
                    inComposerView = false

                    if (parentSongId == -1) {
                        listMode = ListMode.COMPOSER
                    } else {
                        parentSongId = -1
                        parentSongIndex = -1
                    }

                    refreshSongList()
                } else {
                    listMode = ListMode.ALL_MUSIC
                    refreshSongList()
                }

                return true
            }
            R.id.navigationComposerInfo -> {
                listMode = ListMode.INFO
                composerId = 1
                refreshSongList()
                return true
            }
            R.id.navigationDownloads -> {
                listMode = ListMode.DOWNLOADED
                refreshSongList()
                return true
            }
            R.id.navigationMyPlayList -> {
                listMode = ListMode.PLAYLIST
                refreshSongList()
                return true
            }
        }

        return false
    }

    private fun onAudioFocusChange(focusChange: Int) {
        // Every kind of loss, including one that allows ducking, pauses. resumeOnFocusGain is set
        // only when this listener did the pausing, so a pause the user made is never undone on
        // regain. A transient loss keeps the focus request, so the regain is delivered.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                (findView(R.id.btnPlay) as ImageButton).setImageResource(R.drawable.play)
                // Transient losses, ducking included, keep the focus request; only a permanent
                // loss abandons it.
                pausePlayback(focusChange != AudioManager.AUDIOFOCUS_LOSS)
                resumeOnFocusGain = true
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (mediaPlayer != null && resumeOnFocusGain) {
                (findView(R.id.btnPlay) as ImageButton).setImageResource(R.drawable.pause)
                resumePlayback()
                resumeOnFocusGain = false
            }
        }
    }

    /**
     * COMPLETE reads the finished song's id and local path from the preferences file named after
     * the package, marks that database row as downloaded, redraws the list and schedules the rate
     * check. Both error states log to Crashlytics and show a toast.
     */
    private fun onDownloadStateChanged(state: DownloadState?) {
        when (state) {
            DownloadState.IN_PROGRESS -> {
                Toast.makeText(this,  "${getResources().getString(R.string.downloading)}...", Toast.LENGTH_LONG).show()
                awaitingRateCheck = true
            }
            DownloadState.COMPLETE -> {
                // If no song_id is stored, -1 is looked up. A null result skips the update, but
                // the list still refreshes.
                val id = getSharedPreferences(
                    packageName, MODE_PRIVATE
                ).getInt("song_id", -1)

                val path = getSharedPreferences(packageName, MODE_PRIVATE).getString(
                    "song_path",
                    null
                )

                val item = dbHelper!!.getSongById(id)

                if (item != null) {
                    item.setDownloaded(true)
                    item.setLocalPath(path)
                }

                if (item != null) {
                    dbHelper!!.updateSong(item)
                }

                refreshSongList()

                Toast.makeText(this, R.string.complete, Toast.LENGTH_LONG).show()
                // Runs checkRatePrompt on this thread's looper after 3000 ms. The check does
                // nothing unless an earlier IN_PROGRESS state set awaitingRateCheck.
                Handler().postDelayed({ onRateDelayed() }, 3000)
            }
            DownloadState.ERROR_MEDIA_NOT_MOUNTED -> {
                FirebaseCrashlytics.getInstance().recordException(Exception("ERROR_MEDIA_NOT_MOUNTED"))
                    Toast.makeText(
                    this,
                    "${getString(R.string.error_msg)}. ${getString(R.string.unable_to_dl)}",
                    Toast.LENGTH_LONG
                ).show()
            }
            DownloadState.FAILED -> {
                FirebaseCrashlytics.getInstance().recordException(Exception("DOWNLOAD FAILED"))
                Toast.makeText(
                   this,
                    "${getString(R.string.error_msg)}. ${getString(R.string.unable_to_dl)}",
                    Toast.LENGTH_LONG
                ).show()
            }
            null -> {}
        }
    }

    private fun onRateDelayed() {
        checkRatePrompt()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener. After a server death the old player is released and replaced by a fresh one with
     * the same listeners; other errors keep the player.
     */
    private fun onMediaError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            FirebaseCrashlytics.getInstance().recordException(Exception("MEDIA_ERROR_UNKNOWN with extra param $extra"))
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            FirebaseCrashlytics.getInstance().recordException(Exception("MEDIA_ERROR_SERVER_DIED"))
            mediaPlayer?.release()
            mediaPlayer = null
            createMediaPlayer()
        }

        // The no-internet text is added after a space only when the network check fails.
        Toast.makeText(
            this,
            getString(R.string.error_msg) + if (!MediaUtils.isNetworkAvailable(this)) " ${getString(R.string.no_internet)}" else "",
            Toast.LENGTH_LONG
        ).show()

        // stopPlayback resets the title, times and seek bar, so the next play press starts from
        // the queue instead of resuming.
        stopPlayback()
        return true
    }

    /**
     * Does nothing unless a track is playing. keepFocus is true only for transient focus losses
     * from onAudioFocusChange, so a later gain can resume.
     */
    private fun pausePlayback(keepFocus: Boolean = false) {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            clearPlayingState()
            mediaPlayer?.pause()
            if (!keepFocus) abandonAudioFocus()
            setProgressUpdates(false)
            (findView(R.id.btnPlay) as ImageButton).setImageResource(R.drawable.play)
        }
    }

    /**
     * Moves forward through the queue, entering a song's parts when the next entry has any and
     * leaving a parts queue at its end. Example: a parent at index 2 has three parts. After part 2
     * the index becomes 3, so without repeat it is set back to 2, the top-level queue is reloaded,
     * and the recursive call moves on to index 3.
     */
    private fun playNextSong() {
        clearPlayingState()
        currentSongIndex++

        if (currentSongIndex >= songs.size) {
            if ((findView(R.id.btnRepeat) as CheckBox).isChecked) {
                currentSongIndex = 0

                // When repeat wraps to index 0, this enters that song's parts but leaves
                // currentSongIndex at 0, which is also the first part's index.
                if (songs[0].hasParts()) {
                    parentSongId = songs[currentSongIndex].getId()
                    parentSongIndex = currentSongIndex
                    reloadSongQueue()
                }

                playCurrentSong()
            } else {
                if (parentSongId != -1) {
                    parentSongId = -1
                    currentSongIndex = parentSongIndex
                    parentSongIndex = -1
                    reloadSongQueue()
                    playNextSong()
                } else {
                    // Steps back onto the last entry so a later play press has a valid index.
                    currentSongIndex--
                    stopPlayback()
                }
            }
        } else {
            if (songs[currentSongIndex].hasParts()) {
                parentSongId = songs[currentSongIndex].getId()
                parentSongIndex = currentSongIndex
                currentSongIndex = 0
                reloadSongQueue()
            }

            playCurrentSong()
        }

        logState()
    }

    /**
     * Mirrors playNextSong. Going below 0 wraps to the last entry when repeat is on, leaves a
     * parts queue for the parent's position and steps again, or else comes back to 0 and stops.
     */
    private fun playPreviousSong() {
        currentSongIndex--
        clearPlayingState()

        if (currentSongIndex < 0) {
            if ((findView(R.id.btnRepeat) as CheckBox).isChecked) {
                currentSongIndex = songs.size - 1

                if (songs[currentSongIndex].hasParts()) {
                    parentSongId = songs[currentSongIndex].getId()
                    parentSongIndex = currentSongIndex
                    currentSongIndex = 0
                    reloadSongQueue()
                }

                playCurrentSong()
            } else {
                if (parentSongId != -1) {
                    parentSongId = -1
                    currentSongIndex = parentSongIndex
                    parentSongIndex = -1
                    reloadSongQueue()
                    playPreviousSong()
                } else {
                    currentSongIndex++
                    stopPlayback()
                }
            }
        } else {
            if (songs[currentSongIndex].hasParts()) {
                parentSongId = songs[currentSongIndex].getId()
                parentSongIndex = currentSongIndex
                currentSongIndex = 0
                reloadSongQueue()
                // Only this path redraws the list when entering parts; playNextSong leaves the old
                // list showing until the prepared callback refreshes it.
                refreshSongList()
            }

            playCurrentSong()
        }

        logState()
    }

    /**
     * Plays songs[currentSongIndex] asynchronously. It gets focus, returns the player to idle with
     * reset, picks a data source and calls prepareAsync. The prepared listener then starts
     * playback, sets the title and times, marks the song as playing in the database and starts the
     * progress timer. An index outside the queue does nothing after the reset.
     */
    private fun playCurrentSong() {
        val audioFocusRequest = requestAudioFocus()

        if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                mediaPlayer?.stop()
                resetPlayerUi()
            }

            // setDataSource is allowed only in the idle state, which reset gives from any state.
            mediaPlayer?.reset()

            if (currentSongIndex >= 0 && currentSongIndex < songs.size) {
                val item = songs[currentSongIndex]

                // Streaming needs a network, while a downloaded song plays offline.
                if (!item.isDownloaded() && !MediaUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
                } else {
                    try {
                        if (item.isDownloaded() && item.getLocalPath() != null) {
                            Log.d("Location", item.getLocalPath().toString())
                            val file = File(item.getLocalPath())

                            if (file.exists()) {
                                file.setReadable(true)
                                val fis = FileInputStream(file)
                                mediaPlayer?.setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build()
                                )
                                // The player keeps its own copy of the descriptor, so the
                                // stream is closed after.
                                fis.use { mediaPlayer?.setDataSource(it.fd) }
                            } else {
                                // The recorded file is gone, so the row is marked as not
                                // downloaded and the song streams from its URL instead.
                                item.setDownloaded(false)
                                item.setLocalPath(null)
                                dbHelper!!.updateSong(item)
                                mediaPlayer?.setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build()
                                )
                                mediaPlayer?.setDataSource(item.getUrl())
                            }
                        } else {
                            Log.d("Location", item.getUrl())
                            mediaPlayer?.setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                            )
                            mediaPlayer?.setDataSource(item.getUrl())
                        }

                        // The loading overlay stays up until the prepared callback hides it.
                        mediaPlayer?.prepareAsync()
                        showLoadingOverlay()

                        mediaPlayer?.setOnPreparedListener { player ->
                            hideLoadingOverlay()
                            mediaPlayer?.start()
                            (findView(R.id.songTitle) as TextView).text = item.getName()
                            (findView(R.id.songTitle) as TextView).isSelected = true
                            item.setPlayingState(1)
                            // A part also marks its parent as playing, using the part's parent id;
                            // -1 means it has no parent.
                            if (item.getParentId() != -1) {
                                dbHelper!!.setSongPlaying(item.getParentId())
                            }
                            dbHelper!!.updateSong(item)
                            refreshSongList()
                            (findView(R.id.currentDuration) as TextView).text = MediaUtils.formatTime(mediaPlayer?.currentPosition?.toLong() ?: 0)
                            (findView(R.id.totalDuration) as TextView).text = MediaUtils.formatTime(mediaPlayer?.duration?.toLong() ?: 0)
                            (findView(R.id.btnPlay) as ImageButton).setImageResource(R.drawable.pause)
                            setProgressUpdates(true)
                        }
                    } catch (e: Exception) {
                        // Failures while opening the file or setting the source are logged and
                        // shown, and the player stays in its reset state.
                        FirebaseCrashlytics.getInstance()
                            .recordException(e)
                        Toast.makeText(this, R.string.error_msg, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(Exception("AUDIOFOCUS REQUEST NOT GRANTED"))
        }
    }

    /**
     * Writes the navigation and queue state to the debug log after each queue change.
     */
    private fun logState() {
        Log.d("LOG", "CurrentListMode:$listMode\nParentSongId:$parentSongId\nParentSongIndex:$parentSongIndex\ncurrentSongIndex:$currentSongIndex")
    }

    /**
     * Rebuilds the adapter for the current mode. For song modes it then calls
     * updateControlsEnabled, which also reloads the queue when nothing is playing. Every call
     * stores a new ItemListAdapter in universalListAdapter, which clearPlayingState relies on.
     */
    private fun refreshSongList() {
        val list = ArrayList<ListItem>()

        when (listMode) {
            ListMode.ALL_MUSIC -> {
                if (parentSongId == -1) {
                    (findView(R.id.listHeader) as TextView).visibility = View.VISIBLE
                    (findView(R.id.listHeader) as TextView).text = resources.getString(R.string.songs)
                    // allSongs is replaced here and in each song mode, so clearPlayingState later
                    // resets the rows that are on screen.
                    allSongs = dbHelper!!.getSongsByComposer(composerId)

                    val sListItems = ArrayList<ListItem>()
                    for (song in allSongs) {
                        sListItems.add(SongListItem(0, song, this, this))
                    }

                    universalListAdapter = ItemListAdapter(this, sListItems)
                    (findView(R.id.mainList) as ListView).adapter = universalListAdapter
                    updateControlsEnabled()
                } else {
                    (findView(R.id.listHeader) as TextView).visibility = View.VISIBLE
                    val parentSong = dbHelper!!.getSongById(parentSongId)
                    val name = parentSong!!.getName()
                    (findView(R.id.listHeader) as TextView).text = name
                    allSongs = dbHelper!!.getSongParts(parentSongId)
                    val songPartItems = ArrayList<ListItem>()
                    for (song in allSongs) {
                        songPartItems.add(SongListItem(0, song, this, this))
                    }

                    universalListAdapter = ItemListAdapter(this, songPartItems)
                    (findView(R.id.mainList) as ListView).adapter = universalListAdapter
                    updateControlsEnabled()
                }
            }
            // INFO shows one row with the details of composerId and leaves the queue and controls
            // untouched.
            ListMode.INFO -> {
                (findView(R.id.listHeader) as TextView).visibility = View.VISIBLE
                val composerListItems = ArrayList<ListItem>()
                val detailsListItem = dbHelper!!.getComposerDetails(composerId)
                (findView(R.id.listHeader) as TextView).text = detailsListItem!!.getName()

                composerListItems.add(detailsListItem)
                universalListAdapter = ItemListAdapter(this, composerListItems)
                (findView(R.id.mainList) as ListView).adapter = universalListAdapter
            }
            ListMode.PLAYLIST -> {
                (findView(R.id.emptyView) as TextView).text = resources.getString(R.string.no_song_my_playlist)
                (findView(R.id.listHeader) as TextView).text = resources.getString(R.string.my_playlist)
                allSongs = dbHelper!!.getFavouriteSongs()

                val sListItems = ArrayList<ListItem>()
                for (song in allSongs) {
                    sListItems.add(SongListItem(0, song, this, this))
                }

                universalListAdapter = ItemListAdapter(this, sListItems)
                (findView(R.id.mainList) as ListView).adapter = universalListAdapter
                updateControlsEnabled()
            }
            ListMode.DOWNLOADED -> {
                (findView(R.id.emptyView) as TextView).text = resources.getString(R.string.no_song_download)
                (findView(R.id.listHeader) as TextView).text = resources.getString(R.string.downloads)
                allSongs = dbHelper!!.getDownloadedSongs()

                val sListItems = ArrayList<ListItem>()
                for (song in allSongs) {
                    sListItems.add(SongListItem(1, song, this, this))
                }

                universalListAdapter = ItemListAdapter(this, sListItems)
                (findView(R.id.mainList) as ListView).adapter = universalListAdapter
                updateControlsEnabled()
            }
            ListMode.COMPOSER -> {
                (findView(R.id.listHeader) as TextView).visibility = View.VISIBLE
                val composers = dbHelper!!.getComposers()
                // The header takes its name from the first composer returned.
                val firstId = composers[0].getId()
                val name = dbHelper!!.getComposerName(firstId)
                (findView(R.id.listHeader) as TextView).text = name

                for (composer in composers) {
                    list.add(ComposerListItem(composer, this))
                }

                universalListAdapter = ItemListAdapter(this, list)
                (findView(R.id.mainList) as ListView).adapter = universalListAdapter
            }
        }

        // Compares declaration order. ALL_MUSIC, PLAYLIST and DOWNLOADED come after INFO, so only
        // those modes hide the header for an empty list, leaving the empty view alone.
        if (listMode > ListMode.INFO) {
            if (universalListAdapter!!.count > 0) {
                (findView(R.id.listHeader) as TextView).visibility = View.VISIBLE
            } else {
                (findView(R.id.listHeader) as TextView).visibility = View.GONE
            }
        }
    }

    /**
     * Passes the same request object or listener that requestAudioFocus used, which the platform
     * needs to match and release focus.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager!!.abandonAudioFocusRequest(audioFocusRequest!!)
        } else {
            audioManager!!.abandonAudioFocus(audioFocusListener)
        }
    }

    /**
     * Callers treat every result other than AUDIOFOCUS_REQUEST_GRANTED as a failure.
     */
    private fun requestAudioFocus(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager!!.requestAudioFocus(audioFocusRequest!!)
        } else {
            audioManager!!.requestAudioFocus(
                audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    /**
     * Puts the player controls in their idle look. A seek bar at 0 is what later makes play start
     * a track instead of resuming one.
     */
    private fun resetPlayerUi() {
        (findView(R.id.songTitle) as TextView).text = ""
        (findView(R.id.currentDuration) as TextView).text = "--:--"
        (findView(R.id.totalDuration) as TextView).text = "--:--"
        (findView(R.id.songProgress) as SeekBar).progress = 0
        (findView(R.id.btnPlay) as ImageButton).setImageResource(R.drawable.play)
        clearPlayingState()
        setProgressUpdates(false)
        hideLoadingOverlay()
    }

    /**
     * A player whose seek bar is above 0 resumes where it paused; otherwise the current entry
     * starts from the beginning through playCurrentSong.
     */
    private fun resumePlayback() {
        if (mediaPlayer != null && (findView(R.id.songProgress) as SeekBar).progress > 0) {
            val audioFocusRequest = requestAudioFocus()

            if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer?.start()
                setProgressUpdates(true)
                val item = songs[currentSongIndex]
                item.setPlayingState(1)
                dbHelper!!.updateSong(item)
                refreshSongList()
                (findView(R.id.btnPlay) as ImageButton).setImageResource(R.drawable.pause)
            } else {
                Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(Exception("AUDIOFOCUS REQUEST NOT GRANTED"))
            }
        } else {
            playCurrentSong()
        }
    }

    private fun showRateDialog() {
        // show() inflates the dialog's view, so the buttons are looked up afterwards and may be
        // null if the layout lacks them.
        val dialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialDialog).setView(R.layout.dialog_rate).show()

        val titleView = dialog.findViewById<TextView>(R.id.dialogText)
        titleView?.setText(R.string.rate_title)

        val btnNotNow = dialog.findViewById<Button>(R.id.btnNotNow)
        btnNotNow?.setOnClickListener { _ -> onRateNotNowClick(dialog) }

        val btnYes = dialog.findViewById<LinearLayout>(R.id.btnYes)
        btnYes?.setOnClickListener { _ -> onRateYesClick(dialog) }

        val btnNo = dialog.findViewById<LinearLayout>(R.id.btnNo)
        btnNo?.setOnClickListener { _ -> onRateNoClick(dialog) }
    }

    private fun onRateNotNowClick(dialog: AlertDialog) {
        dialog.dismiss()
    }

    /**
     * A stored store setting of 1 opens the alternate store page, and any other value, the default
     * 0 included, opens the regular one. Yes and No both record the rated flag, which stops
     * checkRatePrompt from asking again; Not now records nothing.
     */
    private fun onRateYesClick(dialog: AlertDialog) {
        if (RatePrefs.getInt(this, RatePrefs.storeKey, 0, "SETTING") == 1) {
            StoreLinks.openAlternateStorePage(this, packageName)
        } else {
            StoreLinks.openStorePage(this, packageName)
        }

        RatePrefs.putInt(this, RatePrefs.ratedKey, 1, "userRate")
        dialog.dismiss()
    }

    private fun onRateNoClick(dialog: AlertDialog) {
        RatePrefs.putInt(this, RatePrefs.ratedKey, 1, "userRate")
        dialog.dismiss()
    }

    /**
     * Clears the playing flag in the database and in both in-memory lists, then redraws the rows.
     * universalListAdapter has to be set already, which refreshSongList does before the first call
     * in initialize.
     */
    private fun clearPlayingState() {
        dbHelper!!.clearPlaying()

        for (song in songs) {
            song.setPlayingState(0)
        }

        for (song in allSongs) {
            song.setPlayingState(0)
        }

        universalListAdapter!!.notifyDataSetChanged()
    }

    /**
     * The UI reset always runs, but stop is called only on a playing player.
     */
    private fun stopPlayback() {
        resetPlayerUi()

        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            setProgressUpdates(false)
            mediaPlayer?.stop()
        }
    }

    /**
     * Runs on the UI thread through scheduleProgressUpdate. Nothing changes while paused, so the
     * bar keeps its last value.
     */
    @SuppressLint("SetTextI18n")
    private fun updateProgress() {
        try {
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                (findView(R.id.currentDuration) as TextView).text =
                    MediaUtils.formatTime(mediaPlayer?.currentPosition?.toLong() ?: 0)
                (findView(R.id.totalDuration) as TextView).text =
                    MediaUtils.formatTime(mediaPlayer?.duration?.toLong() ?: 0)
                (findView(R.id.songProgress) as ProgressBar).progress = MediaUtils.getProgressPercentage(
                    (mediaPlayer?.currentPosition?.toLong()
                        ?: 0), (mediaPlayer?.duration?.toLong() ?: 0)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Acts only when nothing is playing: it reloads the queue, resets the UI, and either enables
     * the transport buttons and sets the index to 0 or disables them and sets it to -1. While a
     * song plays, the queue is left alone so playback keeps its index.
     */
    private fun updateControlsEnabled() {
        try {
            if (mediaPlayer == null || !mediaPlayer!!.isPlaying) {
                reloadSongQueue()
                resetPlayerUi()

                if (songs.size > 0) {
                    Log.d("LOG", "PLay enabled")
                    (findView(R.id.btnPlay) as ImageButton).isEnabled =
                        true
                    (findView(R.id.btnNext) as ImageButton).isEnabled =
                        true
                    (findView(R.id.btnPrevious) as ImageButton).isEnabled =
                        true
                    currentSongIndex = 0
                } else {
                    (findView(R.id.btnPlay) as ImageButton).isEnabled =
                        false
                    (findView(R.id.btnNext) as ImageButton).isEnabled =
                        false
                    (findView(R.id.btnPrevious) as ImageButton).isEnabled =
                        false
                    currentSongIndex = -1
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The permission is checked only on API 28 and below; newer versions start the download
     * directly. With the permission granted, the download starts only for storageRequestCode. When
     * a rationale is due, the request waits for the snackbar's OK action.
     */
    private fun requestPermission(permission: String, rationale: Int, requestCode: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val permissionCheck = ContextCompat.checkSelfPermission(this, permission)

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

                if (showRationale) {
                    val snackbar = Snackbar
                        .make(findViewById(R.id.mainLayout), rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.dialog_ok) { view -> onPermissionRationaleOk(permission, requestCode, view) }

                    snackbar.show()
                    val view = snackbar.view
                    val tv = view.findViewById<View>(R.id.snackbar_text) as TextView
                    // Lets a long rationale wrap onto up to five lines.
                    tv.maxLines = 5
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
                }
            } else {
                if (requestCode == storageRequestCode) {
                    startDownload()
                }
            }
        } else {
            startDownload()
        }
    }

    private fun onPermissionRationaleOk(permission: String, requestCode: Int, view: View) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    /**
     * With repeat on, the same entry plays again. Otherwise a one-song queue stops. Shuffle picks
     * a uniform index from 0 until size, which can be the same song, and enters its parts if it
     * has any; without shuffle it moves on like the next button.
     */
    private fun onPlaybackCompleted(mp: MediaPlayer) {
        resetPlayerUi()

        if ((findView(R.id.btnRepeat) as CheckBox).isChecked) {
            playCurrentSong()
        } else {
            if (songs.size > 1) {
                if ((findView(R.id.btnShuffle) as CheckBox).isChecked) {
                    currentSongIndex = Random().nextInt(songs.size)

                    if (songs[currentSongIndex].hasParts()) {
                        parentSongId = songs[currentSongIndex].getId()
                        parentSongIndex = currentSongIndex
                        currentSongIndex = 0
                        reloadSongQueue()
                    }

                    playCurrentSong()
                } else {
                    playNextSong()
                }
            }
        }

        logState()
    }

    private fun createMediaPlayer() {
        mediaPlayer = MediaPlayer()
        // The partial wake mode keeps the CPU running during playback; MediaPlayer needs the
        // WAKE_LOCK permission for it.
        mediaPlayer!!.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        mediaPlayer?.setOnCompletionListener(completionListener)
        mediaPlayer?.setOnErrorListener(errorListener)
    }

    private fun startDownload() {
        // A tap is ignored while the view model reports a running download. pendingSongId has to
        // be set first, which onItemAction does.
        if (downloaderViewModel!!.getDownloadState().value == DownloadState.IN_PROGRESS) {
            Toast.makeText(this, "Please wait for the current download to complete", Toast.LENGTH_SHORT).show()
        } else {
            val s = dbHelper!!.getSongById(pendingSongId)

            if (s != null) {
                if (MediaUtils.isNetworkAvailable(this)) {
                    downloaderViewModel!!.downloadSong(s)
                } else {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(Exception("Song is null"))
            }
        }
    }

    /**
     * Converts the container width to dp for an adaptive banner. Example: a container not yet laid
     * out has width 0, so the screen width is used instead, and 1080 px at density 2.75 gives 392
     * dp.
     */
    private fun getAdSize(): AdSize {
        @Suppress("DEPRECATION") val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        @Suppress("DEPRECATION") display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = (findView(R.id.adViewContainer)
                as FrameLayout).width.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Fills songs for the current mode. ALL_MUSIC and INFO load the composer's songs or the
     * current parent's parts, and the other two modes load favourites or downloads. Those two
     * modes drop any parent and reload only when the shown list is non-empty, so an empty list
     * leaves the previous queue in songs. COMPOSER leaves songs unchanged.
     */
    private fun reloadSongQueue() {
        when(listMode) {
            ListMode.ALL_MUSIC, ListMode.INFO -> {
                songs = if (parentSongId == -1) {
                    dbHelper!!.getSongsByComposer(composerId)
                } else {
                    dbHelper!!.getSongParts(parentSongId)
                }
            }
            ListMode.PLAYLIST -> {
                parentSongIndex = -1
                parentSongId = -1

                if (allSongs.size > 0) {
                    songs = dbHelper!!.getFavouriteSongs()
                }
            }
            ListMode.DOWNLOADED -> {
                parentSongIndex = -1
                parentSongId = -1

                if (allSongs.size > 0) {
                    songs = dbHelper!!.getDownloadedSongs()
                }
            }
            else -> {}
        }

        logState()
    }

    /**
     * The order matters: the player and focus request exist before anything can play, the ad view
     * is added before loadBannerAd measures its container, and refreshSongList sets
     * universalListAdapter before clearPlayingState runs at the end.
     */
    private fun initialize() {
        createMediaPlayer()
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusListener).build()
        }

        adView = AdView(this)
        (findView(R.id.adViewContainer) as FrameLayout).addView(adView)
        loadBannerAd()

        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifiLock")
        wifiLock?.acquire()

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "antonio_vivaldi:wakeLock.")
        // The wake lock is held for at most 600000 ms, ten minutes, after which the system
        // releases it; onDestroy releases it only if it is still held.
        wakeLock?.acquire(600000L)

        refreshSongList()
        (findView(R.id.mainList) as ListView).setEmptyView(findView(R.id.emptyView))
        (findView(R.id.mainList) as ListView).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onSongItemClick(parent, view, position, id) }
        (findView(R.id.btnPlay) as ImageButton).setOnClickListener { view -> onPlayPauseClick(view) }
        (findView(R.id.btnVolume) as ToggleButton).setOnCheckedChangeListener { button, isChecked -> onVolumeToggle(button, isChecked) }
        (findView(R.id.btnShuffle) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onShuffleChanged(button, isChecked) }
        (findView(R.id.btnRepeat) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onRepeatChanged(button, isChecked) }
        (findView(R.id.songProgress) as SeekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only a user drag on a playing track seeks, and the timer is paused during
                    // the seek so it cannot overwrite the bar. When nothing is playing, any change
                    // snaps the bar back to 0, which keeps 0 as the not-started marker.
                    if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                        if (fromUser) {
                            setProgressUpdates(false)
                            // MediaUtils turns the bar value and the duration in ms into a
                            // position to seek to.
                            val value: Int = MediaUtils.progressToPosition(
                                progress,
                                mediaPlayer?.duration ?: 0
                            )
                            mediaPlayer?.seekTo(value)
                            setProgressUpdates(true)
                        }
                    } else {
                        (findView(R.id.songProgress) as SeekBar).progress = 0
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            }
        )

        // Offline with nothing downloaded: nothing can be played at all
        if (!MediaUtils.isNetworkAvailable(this) && dbHelper!!.getDownloadedSongs().size == 0) {
            Toast.makeText(this, R.string.not_playable, Toast.LENGTH_LONG).show()
        } else if (!MediaUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
        }

        if (songs.isNotEmpty()) {
            (findView(R.id.btnPlay) as ImageButton).isEnabled =
                true
            (findView(R.id.btnNext) as ImageButton).isEnabled =
                true
            (findView(R.id.btnPrevious) as ImageButton).isEnabled =
                true
        } else {
            (findView(R.id.btnPlay) as ImageButton).isEnabled =
                false
            (findView(R.id.btnNext) as ImageButton).isEnabled =
                false
            (findView(R.id.btnPrevious) as ImageButton).isEnabled =
                false
        }

        (findView(R.id.navigationBar) as BottomNavigationView).setOnNavigationItemSelectedListener(navigationListener)
        (findView(R.id.btnAbout) as ImageButton).setOnClickListener { view -> openAbout(view) }
        (findView(R.id.btnNext) as ImageButton).setOnClickListener { view -> onNextClick(view) }
        (findView(R.id.btnPrevious) as ImageButton).setOnClickListener { view -> onPrevClick(view) }
        // Starts with no song marked as playing, both in the database and in the lists.
        clearPlayingState()
    }

    private fun onRepeatChanged(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            (findView(R.id.btnShuffle) as CheckBox).isChecked = false
        }
    }

    private fun openAbout(view: View) {
        val intent = Intent(applicationContext, AboutApp::class.java)
        startActivity(intent)
    }

    /**
     * The comparison in refreshSongList uses this declaration order, so reordering these values
     * changes which modes hide an empty header.
     */
    private enum class ListMode {
        COMPOSER, INFO, ALL_MUSIC, PLAYLIST, DOWNLOADED
    }

    /**
     * Example with no count stored: the first check reads 0, and 0 % 3 == 0, so the count is set
     * to 1 and the dialog may show. The next two checks raise it to 2 and 3, and the fourth reads
     * 3, sets it back to 1 and may prompt again. Prompts therefore come on the 1st, 4th and 7th
     * checks, and only if the user has not answered and the activity is not finishing.
     */
    fun checkRatePrompt() {
        if (awaitingRateCheck) {
            awaitingRateCheck = false
            val downloadCount = RatePrefs.getInt(this, RatePrefs.downloadCountKey, 0, "userRate")

            if (downloadCount % ratePromptInterval == 0) {
                RatePrefs.putInt(this, RatePrefs.downloadCountKey, 1, "userRate")
                val alreadyRated = RatePrefs.getInt(this, RatePrefs.ratedKey, 0, "userRate") != 0

                if (!alreadyRated && !isFinishing) {
                    showRateDialog()
                }
            } else {
                RatePrefs.putInt(this, RatePrefs.downloadCountKey, downloadCount + 1, "userRate")
            }
        }
    }

    /**
     * The timer fires on its own background thread every 200 ms after a 200 ms delay, so each
     * update moves to the UI thread through scheduleProgressUpdate. A cancelled Timer cannot be
     * scheduled again, so each start makes a new one.
     */
    fun setProgressUpdates(shouldUpdate: Boolean) {
        if (shouldUpdate) {
            progressTimer = Timer()

            progressTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    scheduleProgressUpdate()
                }
            }, 200, 200)
        } else {
            progressTimer?.cancel()
        }
    }

    override fun onItemAction(
        actionType: ItemListAdapter.ListItemType,
        view: View,
        id: Int
    ) {
        // startDownload looks the song up by this id.
        pendingSongId = id

        // The same download button downloads in the song list and deletes in the downloads list;
        // the row type tells the two apart.
        if (actionType == ItemListAdapter.ListItemType.SONG_LIST_ITEM && view.id == R.id.song_download) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_rationale, storageRequestCode)
        } else if (actionType == ItemListAdapter.ListItemType.DOWNLOADED_LIST_ITEM && view.id == R.id.song_download) {
            val downloadedSong = dbHelper!!.getSongById(id)

            if (downloadedSong != null) {
                if (downloadedSong.getLocalPath() != null) {
                    val downloadedFile = File(downloadedSong.getLocalPath())

                    if (downloadedFile.exists()) {
                        val deletionStatus = downloadedFile.delete()

                        if (deletionStatus) {
                            Toast.makeText(this, R.string.complete, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // The row is marked as not downloaded even if the file was already gone or could
                // not be deleted.
                downloadedSong.setDownloaded(false)
                downloadedSong.setLocalPath(null)
                dbHelper!!.updateSong(downloadedSong)
                refreshSongList()
            }
        } else if (actionType == ItemListAdapter.ListItemType.COMPOSER_LIST_ITEM && view.id == R.id.composer_info) {
            // Composer info switches the list to INFO for that composer, and composer songs shows
            // that composer's top-level songs.
            listMode = ListMode.INFO
            // Here the id is a composer id.
            composerId = id
            refreshSongList()
        } else if (actionType == ItemListAdapter.ListItemType.COMPOSER_LIST_ITEM && view.id == R.id.composer_songs) {
            inComposerView = false
            listMode = ListMode.ALL_MUSIC
            composerId = id
            parentSongId = -1
            refreshSongList()
        } else if (view.id == R.id.song_fav && (actionType == ItemListAdapter.ListItemType.SONG_LIST_ITEM || actionType == ItemListAdapter.ListItemType.DOWNLOADED_LIST_ITEM)) {
            // A favourite toggle only triggers a redraw here, so playlist and download lists show
            // the change.
            refreshSongList()
        }
    }

    /**
     * Back finishes the activity from the top-level song list or the composer list and steps out
     * of a parts list. In the other tabs it selects the all-music item, which runs
     * onNavigationSelected.
     */
    public override fun onBackPressed() {
        when (listMode) {
            ListMode.ALL_MUSIC -> if (parentSongId == -1) {
                listMode = ListMode.ALL_MUSIC
                finish()
            } else {
                parentSongId = -1
                parentSongIndex = -1
                refreshSongList()
            }
            ListMode.INFO -> {
                (findView(R.id.navigationBar) as BottomNavigationView).selectedItemId = R.id.navigationAllMusic
            }
            ListMode.COMPOSER -> finish()
            ListMode.DOWNLOADED -> {
                (findView(R.id.navigationBar) as BottomNavigationView).selectedItemId = R.id.navigationAllMusic
            }
            ListMode.PLAYLIST -> {
                (findView(R.id.navigationBar) as BottomNavigationView).selectedItemId =  R.id.navigationAllMusic
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        dbHelper = SqliteDatabaseHelper.getInstance(this)
        downloaderViewModel = ViewModelProvider(this).get(
            DownloaderViewModel::class.java
        )

        // The observer is attached before initialize, so download states arrive while the activity
        // is started; the view model itself survives configuration changes.
        downloaderViewModel!!.getDownloadState().observe(this) { state -> onDownloadStateChanged(state) }
        initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the playing flags in the database, so no row stays marked as playing after the
        // screen goes away.
        clearPlayingState()
        progressTimer?.cancel()
        mediaPlayer?.release()
        abandonAudioFocus()
        wifiLock?.release()
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock?.release()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the storage request is handled here. An empty result array, which a cancelled
        // request gives, counts as a denial.
        if (requestCode == storageRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload()
            } else {
                val snackbar = Snackbar.make(
                    findViewById(R.id.mainLayout),
                    R.string.permission_storage_denied,
                    Snackbar.LENGTH_LONG
                )

                snackbar.show()
                val view = snackbar.view
                val tv = view.findViewById<View>(R.id.snackbar_text) as TextView
                tv.maxLines = 5
            }
        }
    }

    private fun showLoadingOverlay() {
        (findView(R.id.progressLayout) as FrameLayout).visibility = View.VISIBLE
    }

    private fun hideLoadingOverlay() {
        (findView(R.id.progressLayout) as FrameLayout).visibility = View.INVISIBLE
    }

    /**
     * Called from the timer thread, while views may only be touched on the UI thread.
     */
    @SuppressLint("CheckResult")
    fun scheduleProgressUpdate() {
        runOnUiThread { updateProgress() }
    }

    /**
     * Each view is looked up once and kept for this activity. A null result is looked up again on
     * the next call, since getOrPut treats a stored null as absent.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    fun findView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id)
        }
    }

    override fun onStart() {
        super.onStart()
    }
}
