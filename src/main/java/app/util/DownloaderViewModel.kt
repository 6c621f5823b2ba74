/*
 * Downloads a song's URL into a file in the app's external music folder on a background thread and
 * reports through a LiveData of DownloadState. downloadSong sets value directly, so it must be
 * called on the main thread: it sets IN_PROGRESS, or ERROR_MEDIA_NOT_MOUNTED when storage is not
 * mounted. The worker thread then posts COMPLETE or FAILED. After a full copy it stores the song's
 * id and path in preferences before it posts COMPLETE, so an observer reacting to COMPLETE finds
 * them written.
 */
package app.util

import android.app.Application
import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.model.Song
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Downloads one song at a time into the app's external music folder. On success the song's id and
 * file path are written under "song_id" and "song_path" in the preferences named after the
 * package, where the main screen reads them on COMPLETE.
 */
class DownloaderViewModel(application: Application) : AndroidViewModel(application) {

    enum class DownloadState {
        IN_PROGRESS, COMPLETE, FAILED, ERROR_MEDIA_NOT_MOUNTED
    }

    private val downloadState = MutableLiveData<DownloadState>()

    fun getDownloadState(): LiveData<DownloadState> = downloadState

    fun downloadSong(song: Song) {
        // Set before the mount check, so an active observer sees IN_PROGRESS and then
        // ERROR_MEDIA_NOT_MOUNTED when storage is missing.
        downloadState.value = DownloadState.IN_PROGRESS
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            downloadState.value = DownloadState.ERROR_MEDIA_NOT_MOUNTED
            return
        }
        val app = getApplication<Application>()
        val folder = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        thread {
            // Named by song id, for example song_7.mp3, so a second download of the same song
            // writes over the earlier file.
            val file = File(folder, "song_${song.getId()}.mp3")
            try {
                val connection = URL(song.getUrl()).openConnection() as HttpURLConnection
                try {
                    // A non-200 answer, such as 404, becomes an IOException and so takes the same
                    // FAILED path as a network error.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("HTTP ${connection.responseCode}")
                    }
                    folder!!.mkdirs()
                    connection.inputStream.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                } finally {
                    connection.disconnect()
                }
                // commit writes synchronously on this worker thread, so both values are stored
                // before COMPLETE is posted.
                app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit()
                    .putInt("song_id", song.getId())
                    .putString("song_path", file.absolutePath)
                    .commit()
                downloadState.postValue(DownloadState.COMPLETE)
            } catch (e: Exception) {
                Log.d("Download", e.toString())
                // Removes whatever part of the file was written, for example by a transfer cut off
                // half-way; when no file was created, the delete simply does nothing.
                file.delete()
                downloadState.postValue(DownloadState.FAILED)
            }
        }
    }
}
