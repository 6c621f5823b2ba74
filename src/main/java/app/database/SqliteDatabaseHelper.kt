/*
 * Reads and updates a bundled SQLite database of composers and songs, turning cursor rows into
 * Song and Composer objects and picking text columns by the device language. Callers get one
 * shared helper through getInstance. Every public method gets the database from the helper, runs
 * one or two statements and closes it before it returns, so no connection stays open between
 * calls. Song rows form a two-level tree through the isPartof column: top-level songs hold -1
 * there, and parts hold the ID of their parent song. Composer names and details come from a
 * localized column, with a fallback to the base column when that cell is NULL.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.util.Log
import android.widget.Toast
import app.list.DetailsListItem
import app.model.Composer
import app.model.Song
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavo.android.faltu_music.amadeus_mozart.R
import java.util.Locale

/**
 * Helper over the "songsdata" database. Every query method opens the database, reads or writes,
 * and closes it, with its cursor, in finally. Errors are sent to Crashlytics and logged; readers
 * then return an empty list or null, and writers return false.
 */
class SqliteDatabaseHelper(ctx: Context) :
    SQLiteAssetHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Used only by onUpgrade to show a Toast. When the helper is built through getInstance this is
     * the application context, so keeping it here does not hold an Activity alive.
     */
    private val context: Context = ctx
    private val composersTable = "Composers"
    /**
     * Both the Composers and Songs tables key their rows by a column named ID, so composerIdColumn
     * and songIdColumn hold the same text.
     */
    private val composerIdColumn = "ID"
    private val composerNameColumn = "Name"
    /**
     * Blob column, returned as raw bytes by getComposerDetails.
     */
    private val pictureColumn = "Picture"
    private val songsTable = "Songs"
    private val songIdColumn = "ID"
    private val songComposerIdColumn = "Composer_Id"
    private val SongName = "Name"
    private val SongLink = "Link"
    private val locationColumn = "Location"
    /**
     * Downloaded and Favourite hold 1 when set and 0 otherwise. The list queries filter on "1",
     * and updateSong and setFavourite write 1 or 0.
     */
    private val downloadedColumn = "Downloaded"
    private val favouriteColumn = "Favourite"
    /**
     * Copied into each Song but never used in a WHERE clause here.
     */
    private val multipartColumn = "Multipart"
    /**
     * Holds -1 for a top-level song and, for a part, the ID of the song it belongs to.
     * getSongsByComposer and getSongParts each select one of these two cases.
     */
    private val isPartOfColumn = "isPartof"
    /**
     * setSongPlaying writes 1 to a single row, clearPlaying writes 0 to every row, and updateSong
     * copies the value from Song.getPlayState.
     */
    private val isPlayingColumn = "isPlaying"

    /**
     * Returns the top-level songs of one composer, ordered by song ID. The "-1" argument leaves
     * out parts, which getSongParts fetches separately. If a read fails partway, the list returned
     * holds whatever rows were read before the error, possibly none.
     */
    fun getSongsByComposer(composerId: Int): ArrayList<Song> {
        val songs = arrayListOf<Song>()
        var db: SQLiteDatabase? = null
        var cur: Cursor? = null

        try {

            db = this.readableDatabase
            cur = db.rawQuery(
                "SELECT * FROM $songsTable WHERE $songComposerIdColumn=? AND $isPartOfColumn=? ORDER BY $songIdColumn",
                arrayOf(composerId.toString(), "-1")
            )
            // With zero rows nothing is added and an empty list is returned. The first row is read
            // after moveToFirst and the rest inside the moveToNext loop, so a column added to Song
            // must be read in both blocks.
            if (cur.count > 0) {
                cur.moveToFirst()
                // Column indexes are looked up by name on every row, so the physical order of
                // columns in the table does not matter here.
                var songId = cur.getInt(cur.getColumnIndex(songIdColumn))
                var sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                var name = cur.getString(cur.getColumnIndex(SongName))
                var link = cur.getString(cur.getColumnIndex(SongLink))
                var location = cur.getString(cur.getColumnIndex(locationColumn))
                var downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                var favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                var multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                var isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                var isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                songs.add(
                    Song(
                        songId,
                        sId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        multipart,
                        isPartOf,
                        isPlaying
                    )
                )
                while (cur.moveToNext()) {
                    songId = cur.getInt(cur.getColumnIndex(songIdColumn))
                    sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                    name = cur.getString(cur.getColumnIndex(SongName))
                    link = cur.getString(cur.getColumnIndex(SongLink))
                    location = cur.getString(cur.getColumnIndex(locationColumn))
                    downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                    favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                    multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                    isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                    isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                    songs.add(
                        Song(
                            songId,
                            sId,
                            name,
                            link,
                            location,
                            downloaded,
                            favourite,
                            multipart,
                            isPartOf,
                            isPlaying
                        )
                    )
                }
                // This close covers the normal path. The close in finally covers an exception
                // thrown while rows are being read.
                cur.close()
            }

        } catch (e: Exception) {
            // The error is recorded and logged but not rethrown, so a caller cannot tell a failed
            // read from a composer with no songs.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cur?.close()
            // Releases the connection after each call. The next call opens it again through
            // readableDatabase.
            db!!.close()
        }
        return songs
    }

    /**
     * Returns the parts of one song: every row whose isPartof equals songId, in ID order. For
     * example, parts stored with isPartof = 12 come back from getSongParts(12) and are left out of
     * getSongsByComposer. A song that no row points to yields an empty list.
     */
    fun getSongParts(songId: Int): ArrayList<Song> {
        val songParts = arrayListOf<Song>()
        var db: SQLiteDatabase? = null
        var cur: Cursor? = null

        try {
            db = this.readableDatabase
            cur = db.rawQuery(
                "SELECT * FROM $songsTable WHERE " + "$isPartOfColumn=? ORDER BY $songIdColumn",
                arrayOf(songId.toString())
            )
            // Same first-row-then-loop pattern as getSongsByComposer, so any new column must be
            // read in both places here too.
            if (cur.count > 0) {
                cur.moveToFirst()
                var Id = cur.getInt(cur.getColumnIndex(songIdColumn))
                var sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                var name = cur.getString(cur.getColumnIndex(SongName))
                var link = cur.getString(cur.getColumnIndex(SongLink))
                var location = cur.getString(cur.getColumnIndex(locationColumn))
                var downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                var favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                var multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                var isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                var isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                songParts.add(
                    Song(
                        Id,
                        sId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        multipart,
                        isPartOf,
                        isPlaying
                    )
                )
                while (cur.moveToNext()) {
                    Id = cur.getInt(cur.getColumnIndex(songIdColumn))
                    sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                    name = cur.getString(cur.getColumnIndex(SongName))
                    link = cur.getString(cur.getColumnIndex(SongLink))
                    location = cur.getString(cur.getColumnIndex(locationColumn))
                    downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                    favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                    multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                    isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                    isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                    songParts.add(
                        Song(
                            Id,
                            sId,
                            name,
                            link,
                            location,
                            downloaded,
                            favourite,
                            multipart,
                            isPartOf,
                            isPlaying
                        )
                    )
                }
                cur.close()
            }

        } catch (e: Exception) {
            // Failures are swallowed, and the list filled so far is returned.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cur?.close()
            db!!.close()
        }
        return songParts
    }

    /**
     * Builds a DetailsListItem from the composer's localized name, localized details text and
     * picture bytes. It returns null when no row has this ID or the query fails. The details
     * column is chosen from the device's three-letter language code, and the name comes from a
     * second query through getComposerName.
     */
    fun getComposerDetails(composerId: Int): DetailsListItem? {
        val detailsItem: DetailsListItem?
        var found = false
        var details: String? = null
        var image: ByteArray? = null
        // isO3Language returns ISO 639-2 three-letter codes such as "deu" or "fra", which the when
        // below matches.
        val language = Locale.getDefault().isO3Language
        var detailsLang = "Details_en"
        // Details_en is always selected first, so it is available as the fallback column when the
        // localized cell is NULL.
        var query = "SELECT Details_en,"
        val locale = Locale.getDefault()
        // Each branch appends one localized column. For a German locale the finished query is
        // "SELECT Details_en,Details_de,Picture FROM Composers WHERE ID=?", and detailsLang is
        // "Details_de".
        when (language) {
            "ara" -> {
                detailsLang = "Details_ar"
                query += detailsLang
            }
            "cat" -> {
                detailsLang = "Details_ca"
                query += detailsLang
            }
            "dan" -> {
                detailsLang = "Details_dk"
                query += detailsLang
            }
            "deu" -> {
                detailsLang = "Details_de"
                query += detailsLang
            }
            "ell" -> {
                detailsLang = "Details_el"
                query += detailsLang
            }
            "fin" -> {
                detailsLang = "Details_fi"
                query += detailsLang
            }
            "fra" -> {
                detailsLang = "Details_fr"
                query += detailsLang
            }
            "hrv" -> {
                detailsLang = "Details_hr"
                query += detailsLang
            }
            "ind" -> {
                detailsLang = "Details_id"
                query += detailsLang
            }
            "ita" -> {
                detailsLang = "Details_it"
                query += detailsLang
            }
            "jpn" -> {
                detailsLang = "Details_jp"
                query += detailsLang
            }
            "kor" -> {
                detailsLang = "Details_ko"
                query += detailsLang
            }
            "may", "msa" -> {
                detailsLang = "Details_ms"
                query += detailsLang
            }
            "nld" -> {
                detailsLang = "Details_nl"
                query += detailsLang
            }
            "nno", "nob", "nor" -> {
                detailsLang = "Details_no"
                query += detailsLang
            }
            "pol" -> {
                detailsLang = "Details_pl"
                query += detailsLang
            }
            "por" -> {
                detailsLang = "Details_pt"
                query += detailsLang
            }
            "ron" -> {
                detailsLang = "Details_ro"
                query += detailsLang
            }
            "rus" -> {
                detailsLang = "Details_ru"
                query += detailsLang
            }
            "spa" -> {
                detailsLang = "Details_es"
                query += detailsLang
            }
            "srp" -> {
                detailsLang = "Details_sr"
                query += detailsLang
            }
            "swe" -> {
                detailsLang = "Details_se"
                query += detailsLang
            }
            "tha" -> {
                detailsLang = "Details_th"
                query += detailsLang
            }
            "tur" -> {
                detailsLang = "Details_tr"
                query += detailsLang
            }
            "ukr" -> {
                detailsLang = "Details_uk"
                query += detailsLang
            }
            "vie" -> {
                detailsLang = "Details_vi"
                query += detailsLang
            }
            "zho" -> {
                // Chinese picks its column from the country. CHN and TWN each map to their own
                // column, and any other country, such as HKG, falls back to Details_zh_CN.
                val countryLang = locale.isO3Country
                if (countryLang == "CHN") {
                    detailsLang = "Details_zh_CN"
                    query += detailsLang
                } else if (countryLang == "TWN") {
                    detailsLang = "Details_zh_TW"
                    query += detailsLang
                } else {
                    detailsLang = "Details_zh_CN"
                    query += detailsLang
                }
            }
            else -> query += "Details_en"
        }

        // The composer ID is bound as an argument. Only the column and table names are spliced
        // into the text, and they come from fixed strings.
        query += ",$pictureColumn FROM $composersTable WHERE $composerIdColumn=?"

        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null

        try {

            db = readableDatabase
            cursor = db.rawQuery(query, arrayOf(composerId.toString()))
            if (cursor.count > 0) {
                cursor.moveToFirst()

                // Falls back to Details_en only when the localized cell is SQL NULL. An empty
                // string is kept as it is.
                val colIndex: Int = if (cursor.isNull(cursor.getColumnIndex(detailsLang)))
                    cursor.getColumnIndex("Details_en")
                else
                    cursor.getColumnIndex(detailsLang)

                details = cursor.getString(colIndex)
                image = cursor.getBlob(cursor.getColumnIndex(pictureColumn))
                // found is set only after both values have been read, so an exception inside this
                // block leaves it false and the method returns null.
                found = true
            }
            cursor.close()

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db!!.close()
        }
        // These !! checks run outside the try. A matched row whose chosen details column is null,
        // a null Picture, or no name from getComposerName throws here instead of returning null.
        if (found) {
            // getComposerName opens the database again, since the finally block above has already
            // closed it.
            val name: String = getComposerName(composerId)!!
            detailsItem = DetailsListItem(name, details!!, image!!)

        } else {
            detailsItem = null
        }
        return detailsItem
    }

    /**
     * Returns the composer's name in the device language, falling back to the base Name column
     * when the localized cell is NULL. It returns null when no row matches or the query fails.
     * Localized columns are named Name_ plus the three-letter code; for Italian the query is
     * "SELECT Name,Name_ita FROM Composers WHERE ID=?".
     */
    fun getComposerName(composerId: Int): String? {
        var composerName: String? = null
        val language = Locale.getDefault().isO3Language
        var nameLang = "Name"
        var query = "SELECT $composerNameColumn,"
        // This list is shorter than the one in getComposerDetails. Codes such as "cat", "pol",
        // "ron", "swe", "ukr", "nob" or "may" reach the else branch and use the base Name column.
        when (language) {
            "ara" -> {
                nameLang = "Name_ara"
                query += nameLang
            }
            "dan" -> {
                nameLang = "Name_dan"
                query += nameLang
            }
            "deu" -> {
                nameLang = "Name_deu"
                query += nameLang
            }
            "ell" -> {
                nameLang = "Name_ell"
                query += nameLang
            }
            "fin" -> {
                nameLang = "Name_fin"
                query += nameLang
            }
            "fra" -> {
                nameLang = "Name_fra"
                query += nameLang
            }
            "hrv" -> {
                nameLang = "Name_hrv"
                query += nameLang
            }
            "ind" -> {
                nameLang = "Name_ind"
                query += nameLang
            }
            "ita" -> {
                nameLang = "Name_ita"
                query += nameLang
            }
            "jpn" -> {
                nameLang = "Name_jpn"
                query += nameLang
            }
            "kor" -> {
                nameLang = "Name_kor"
                query += nameLang
            }
            "msa" -> {
                nameLang = "Name_msa"
                query += nameLang
            }
            "nld" -> {
                nameLang = "Name_nld"
                query += nameLang
            }
            "nor" -> {
                nameLang = "Name_nor"
                query += nameLang
            }
            "por" -> {
                nameLang = "Name_por"
                query += nameLang
            }
            "rus" -> {
                nameLang = "Name_rus"
                query += nameLang
            }
            "spa" -> {
                nameLang = "Name_spa"
                query += nameLang
            }
            "srp" -> {
                nameLang = "Name_srp"
                query += nameLang
            }
            "tha" -> {
                nameLang = "Name_tha"
                query += nameLang
            }
            "tur" -> {
                nameLang = "Name_tur"
                query += nameLang
            }
            "vie" -> {
                nameLang = "Name_vie"
                query += nameLang
            }
            "zho" -> {
                nameLang = "Name_zho"
                query += nameLang
            }
            else -> query += "Name"
        }

        // An unmatched language gives "SELECT Name,Name ..." with nameLang left as "Name", so both
        // branches of the NULL check read the same column.
        query += " FROM $composersTable WHERE $composerIdColumn=?"

        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null

        try {
            db = readableDatabase
            cursor = db.rawQuery(query, arrayOf(composerId.toString()))
            if (cursor.count > 0) {
                cursor.moveToFirst()
                // If both the localized and base cells are NULL, getString returns null and so
                // does the method.
                val colIndex: Int = if (cursor.isNull(cursor.getColumnIndex(nameLang)))
                    cursor.getColumnIndex(composerNameColumn)
                else
                    cursor.getColumnIndex(nameLang)
                composerName = cursor.getString(colIndex)
                cursor.close()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db!!.close()
        }
        // getComposerDetails applies !! to this result, so a null here turns into an exception
        // there.
        return composerName
    }

    /**
     * Returns every row whose Downloaded flag is 1, in ID order, whatever its composer or isPartof
     * value. Parts and top-level songs can therefore appear together.
     */
    fun getDownloadedSongs(): ArrayList<Song> {
        val downloadedSongs = arrayListOf<Song>()
        var db: SQLiteDatabase? = null
        var cur: Cursor? = null

        try {

            db = readableDatabase
            cur = db.rawQuery(
                "SELECT * FROM $songsTable WHERE "
                        + "$downloadedColumn=? ORDER BY $songIdColumn",
                arrayOf("1")
            )
            // Same first-row-then-loop reading as getSongsByComposer. An empty result returns an
            // empty list.
            if (cur.count > 0) {
                cur.moveToFirst()
                var songId = cur.getInt(cur.getColumnIndex(songIdColumn))
                var sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                var name = cur.getString(cur.getColumnIndex(SongName))
                var link = cur.getString(cur.getColumnIndex(SongLink))
                var location = cur.getString(cur.getColumnIndex(locationColumn))
                var downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                var favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                var multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                var isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                var isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                downloadedSongs.add(
                    Song(
                        songId,
                        sId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        multipart,
                        isPartOf,
                        isPlaying
                    )
                )
                while (cur.moveToNext()) {
                    songId = cur.getInt(cur.getColumnIndex(songIdColumn))
                    sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                    name = cur.getString(cur.getColumnIndex(SongName))
                    link = cur.getString(cur.getColumnIndex(SongLink))
                    location = cur.getString(cur.getColumnIndex(locationColumn))
                    downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                    favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                    multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                    isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                    isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                    downloadedSongs.add(
                        Song(
                            songId,
                            sId,
                            name,
                            link,
                            location,
                            downloaded,
                            favourite,
                            multipart,
                            isPartOf,
                            isPlaying
                        )
                    )
                }
                cur.close()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cur?.close()
            db!!.close()
        }
        return downloadedSongs
    }

    /**
     * Same as getDownloadedSongs but filtered on Favourite = 1. Rows are matched one by one, so a
     * part that setFavourite marked appears here as its own entry.
     */
    fun getFavouriteSongs(): ArrayList<Song> {
        val favouriteSongs = arrayListOf<Song>()
        var db: SQLiteDatabase? = null
        var cur: Cursor? = null

        try {
            db = readableDatabase
            cur = db.rawQuery(
                "SELECT * FROM $songsTable WHERE "
                        + "$favouriteColumn=? ORDER BY $songIdColumn",
                arrayOf("1")
            )
            if (cur.count > 0) {
                cur.moveToFirst()
                var songId = cur.getInt(cur.getColumnIndex(songIdColumn))
                var sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                var name = cur.getString(cur.getColumnIndex(SongName))
                var link = cur.getString(cur.getColumnIndex(SongLink))
                var location = cur.getString(cur.getColumnIndex(locationColumn))
                var downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                var favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                var multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                var isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                var isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                favouriteSongs.add(
                    Song(
                        songId,
                        sId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        multipart,
                        isPartOf,
                        isPlaying
                    )
                )
                while (cur.moveToNext()) {
                    songId = cur.getInt(cur.getColumnIndex(songIdColumn))
                    sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                    name = cur.getString(cur.getColumnIndex(SongName))
                    link = cur.getString(cur.getColumnIndex(SongLink))
                    location = cur.getString(cur.getColumnIndex(locationColumn))
                    downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                    favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                    multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                    isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                    isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                    favouriteSongs.add(
                        Song(
                            songId,
                            sId,
                            name,
                            link,
                            location,
                            downloaded,
                            favourite,
                            multipart,
                            isPartOf,
                            isPlaying
                        )
                    )
                }
                cur.close()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cur?.close()
            db!!.close()
        }
        return favouriteSongs
    }

    /**
     * Returns the single row with this ID as a Song, or null when none matches or the read fails.
     * The id passed in is reused for the Song instead of being read back from the cursor.
     */
    fun getSongById(id: Int): Song? {
        var song: Song? = null
        val query = "SELECT * FROM $songsTable WHERE $songIdColumn=?"
        var db: SQLiteDatabase? = null
        var cur: Cursor? = null

        try {
            db = readableDatabase
            cur = db.rawQuery(query, arrayOf(id.toString()))
            if (cur.count > 0) {
                cur.moveToFirst()
                val sId = cur.getInt(cur.getColumnIndex(songComposerIdColumn))
                val name = cur.getString(cur.getColumnIndex(SongName))
                val link = cur.getString(cur.getColumnIndex(SongLink))
                val location = cur.getString(cur.getColumnIndex(locationColumn))
                val downloaded = cur.getInt(cur.getColumnIndex(downloadedColumn))
                val favourite = cur.getInt(cur.getColumnIndex(favouriteColumn))
                val multipart = cur.getInt(cur.getColumnIndex(multipartColumn))
                val isPartOf = cur.getInt(cur.getColumnIndex(isPartOfColumn))
                val isPlaying = cur.getInt(cur.getColumnIndex(isPlayingColumn))
                song = Song(
                    id,
                    sId,
                    name,
                    link,
                    location,
                    downloaded,
                    favourite,
                    multipart,
                    isPartOf,
                    isPlaying
                )
            }
            // This close runs on the normal path. The finally block closes the cursor when an
            // exception skips this line.
            cur.close()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cur?.close()
            db!!.close()
        }
        return song
    }

    /**
     * Tells whether every part of songId is marked favourite by comparing two counts taken on the
     * same connection. Three parts, all favourite, give 3 and 3, so it returns true. With one part
     * unmarked the counts are 3 and 2, so it returns false. A song with no parts gives 0 and 0 and
     * returns true.
     */
    fun allPartsFavourite(songId: Int): Boolean {
        var db: SQLiteDatabase? = null
        var dbAllParts: Long = 0
        // Starting at -1 makes any failure return false: the total stays 0 or a count of at least
        // 0, and neither equals -1.
        var dbFavouriteParts: Long = -1
        try {
            db = writableDatabase
            dbAllParts = DatabaseUtils.queryNumEntries(
                db,
                songsTable,
                "$isPartOfColumn=?",
                arrayOf(songId.toString())
            )
            // The favourite value 1 is written into the selection text. Only the song ID is bound.
            dbFavouriteParts = DatabaseUtils.queryNumEntries(
                db,
                songsTable,
                "$isPartOfColumn = ? AND $favouriteColumn = 1",
                arrayOf(songId.toString())
            )
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            db!!.close()
        }
        return dbAllParts == dbFavouriteParts
    }

    /**
     * Opens the writable database through the helper and closes it at once. It returns true unless
     * opening throws, and in that case the exception reaches the caller.
     */
    fun closeDatabase(): Boolean {
        getWritableDatabase().close()
        return true
    }

    /**
     * Marks one row as playing by setting isPlaying to 1. Other rows keep their current value.
     * clearPlaying is the method that resets every row to 0. The ID is written into the SQL text,
     * not bound.
     */
    fun setSongPlaying(songId: Int): Boolean {
        var db: SQLiteDatabase? = null
        try {

            db = this.writableDatabase
            val sql = "UPDATE $songsTable SET 'isPlaying' = 1 WHERE $songIdColumn = $songId"
            db.execSQL(sql)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            // Returning from the catch still runs the finally block, so the connection is closed
            // on the failure path too.
            return false
        } finally {
            db!!.close()
        }
        return true
    }

    /**
     * Writes back the changeable state of a Song: local path, downloaded and favourite flags as 1
     * or 0, and play state. Name, link, composer, Multipart and isPartof are not touched. The
     * count of updated rows is ignored, so an ID that matches no row still returns true.
     */
    fun updateSong(song: Song): Boolean {
        var db: SQLiteDatabase? = null
        try {

            db = writableDatabase
            val values = ContentValues()
            values.put(locationColumn, song.getLocalPath())
            values.put(downloadedColumn, if (song.isDownloaded()) 1 else 0)
            values.put(favouriteColumn, if (song.isFavourite()) 1 else 0)
            values.put(isPlayingColumn, song.getPlayState())
            db.update(
                songsTable,
                values,
                "$songIdColumn=?",
                arrayOf(song.getId().toString())
            )

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            return false
        } finally {
            db!!.close()
        }
        return true
    }

    /**
     * Sets isPlaying to 0 on every row of Songs. It pairs with setSongPlaying, which sets a single
     * row to 1 without touching the rest.
     */
    fun clearPlaying(): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = this.writableDatabase
            val sql = "UPDATE $songsTable SET 'isPlaying' = 0"
            db.execSQL(sql)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            return false
        } finally {
            db!!.close()
        }
        return true
    }

    /**
     * Runs the asset helper's upgrade when DATABASE_VERSION is higher than the stored version. An
     * exception is recorded and not rethrown, so opening the database carries on. The Toast is
     * posted to the main looper because this runs on whatever thread first asked for the database.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            super.onUpgrade(db, oldVersion, newVersion)
        } catch (e: Exception) {
            val mainHandler = Handler(context.mainLooper)
            val myRunnable = Runnable {
                Toast.makeText(context, context.resources.getText(R.string.error_msg), Toast.LENGTH_LONG)
                    .show()
            }
            mainHandler.post(myRunnable)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Sets Favourite to 1 or 0 on every row whose isPartof equals songId, which are the parts of
     * that song. The song's own row is matched only by its isPartof value, never by its ID.
     * allPartsFavourite counts this same set of rows.
     */
    fun setFavourite(songId: Int, isFavorited: Boolean): Boolean {
        var db: SQLiteDatabase? = null

        try {

            db = writableDatabase
            // The flag and the ID are written into the SQL text, so the statement runs with no
            // bound arguments.
            val sql = "UPDATE $songsTable SET Favourite = " +
                    "${if (isFavorited) 1 else 0} " +
                    "WHERE  isPartof= $songId"
            db.execSQL(sql)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            return false
        } finally {
            db!!.close()
        }
        return true
    }

    /**
     * Lists every composer as a Composer built from its ID and localized name, in the order the
     * table returns them, since the query has no ORDER BY. Names use the same column choice and
     * NULL fallback as getComposerName; for Japanese the query is "SELECT ID,Name,Name_jpn FROM
     * Composers".
     */
    fun getComposers(): ArrayList<Composer> {
        val composers = arrayListOf<Composer>()
        val language = Locale.getDefault().isO3Language
        var nameLang = "Name"
        var query = "SELECT $composerIdColumn,$composerNameColumn,"
        when (language) {
            "ara" -> {
                nameLang = "Name_ara"
                query += nameLang
            }
            "dan" -> {
                nameLang = "Name_dan"
                query += nameLang
            }
            "deu" -> {
                nameLang = "Name_deu"
                query += nameLang
            }
            "ell" -> {
                nameLang = "Name_ell"
                query += nameLang
            }
            "fin" -> {
                nameLang = "Name_fin"
                query += nameLang
            }
            "fra" -> {
                nameLang = "Name_fra"
                query += nameLang
            }
            "hrv" -> {
                nameLang = "Name_hrv"
                query += nameLang
            }
            "ind" -> {
                nameLang = "Name_ind"
                query += nameLang
            }
            "ita" -> {
                nameLang = "Name_ita"
                query += nameLang
            }
            "jpn" -> {
                nameLang = "Name_jpn"
                query += nameLang
            }
            "kor" -> {
                nameLang = "Name_kor"
                query += nameLang
            }
            "msa" -> {
                nameLang = "Name_msa"
                query += nameLang
            }
            "nld" -> {
                nameLang = "Name_nld"
                query += nameLang
            }
            "nor" -> {
                nameLang = "Name_nor"
                query += nameLang
            }
            "por" -> {
                nameLang = "Name_por"
                query += nameLang
            }
            "rus" -> {
                nameLang = "Name_rus"
                query += nameLang
            }
            "spa" -> {
                nameLang = "Name_spa"
                query += nameLang
            }
            "srp" -> {
                nameLang = "Name_srp"
                query += nameLang
            }
            "tha" -> {
                nameLang = "Name_tha"
                query += nameLang
            }
            "tur" -> {
                nameLang = "Name_tur"
                query += nameLang
            }
            "vie" -> {
                nameLang = "Name_vie"
                query += nameLang
            }
            "zho" -> {
                nameLang = "Name_zho"
                query += nameLang
            }
            else -> query += "Name"
        }
        query += " FROM $composersTable"

        var db: SQLiteDatabase? = null
        var cur: Cursor? = null
        try {

            db = readableDatabase
            // The query has no placeholders, so an empty argument array is passed.
            cur = db.rawQuery(query, arrayOf<String>())
            if (cur.count > 0) {
                cur.moveToFirst()
                var composerId = cur.getInt(cur.getColumnIndex(composerIdColumn))
                var name: String
                // The column is chosen row by row, so a composer with no translation shows the
                // base name while the others show theirs.
                var colIndex: Int = if (cur.isNull(cur.getColumnIndex(nameLang)))
                    cur.getColumnIndex(composerNameColumn)
                else
                    cur.getColumnIndex(nameLang)
                name = cur.getString(colIndex)
                composers.add(Composer(composerId, name))
                while (cur.moveToNext()) {
                    composerId = cur.getInt(cur.getColumnIndex(composerIdColumn))
                    colIndex = if (cur.isNull(cur.getColumnIndex(nameLang)))
                        cur.getColumnIndex(composerNameColumn)
                    else
                        cur.getColumnIndex(nameLang)
                    name = cur.getString(colIndex)
                    composers.add(Composer(composerId, name))
                }
                cur.close()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cur?.close()
            db!!.close()
        }
        // An empty list means either no composers or a failed read. Both cases come back the same
        // way.
        return composers
    }

    companion object {

        private var instance: SqliteDatabaseHelper? = null
        private const val DATABASE_NAME = "songsdata"
        /**
         * Passed to the asset helper. Raising it makes onUpgrade run the next time an older
         * installed copy is opened.
         */
        private const val DATABASE_VERSION = 3

        /**
         * Keeps the application context rather than the one passed in, so the singleton does not
         * hold an Activity alive. Later calls ignore their context argument and return the first
         * instance.
         */
        @Synchronized
        fun getInstance(context: Context): SqliteDatabaseHelper {
            if (instance == null)
                instance = SqliteDatabaseHelper(context.applicationContext)
            return instance as SqliteDatabaseHelper
        }
    }
}
