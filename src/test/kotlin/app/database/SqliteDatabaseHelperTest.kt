/*
 * Runs SqliteDatabaseHelper's queries on the bundled database under Robolectric. The tests cover a
 * composer's songs and a multipart song's parts, composer texts chosen by the default locale, and
 * favourite and download flags written back and read again. Each test clears the per-process
 * singletons first, so the helper opens in that test's new application. The default locale is put
 * back after every test because one test changes it.
 */
package app.database

import android.view.LayoutInflater
import android.widget.TextView
import app.TestSupport
import com.gallavo.android.faltu_music.amadeus_mozart.R
import app.model.Song
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SqliteDatabaseHelperTest {
    /**
     * Captured when the test object is built, before any test sets a locale, so restoreLocale puts
     * back the JVM's own default.
     */
    private val defaultLocale = Locale.getDefault()
    private lateinit var db: SqliteDatabaseHelper

    @Before
    fun open() {
        // Without the reset, getInstance would return the helper of an earlier test's application
        // and database.
        TestSupport.resetSingletons()
        db = SqliteDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun names(songs: List<Song>) = songs.map { it.getName() }

    /** The details text that the composer info row shows. */
    private fun details(composerId: Int): String {
        // The details text is reached only through the info row's view, so the row is inflated
        // with no parent and read from its details_text view.
        val row = db.getComposerDetails(composerId)!!.createView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null)
        return row.findViewById<TextView>(R.id.details_text).text.toString()
    }

    @Test
    fun songsOfAComposerAndTheirParts() {
        assertEquals(
            listOf("Sonata in C", "Minuet in G", "Serenade in D", "Symphony in A"),
            names(db.getSongsByComposer(1))
        )
        // The last of composer 1's four songs is the multipart one.
        val multipart = db.getSongsByComposer(1).last()
        assertTrue(multipart.hasParts())
        val parts = db.getSongParts(multipart.getId())
        assertEquals(listOf("Symphony in A: I. Allegro", "Symphony in A: II. Andante"), names(parts))
        // A part holds its song's id as its parent id.
        assertEquals(multipart.getId(), parts[0].getParentId())
        assertEquals(listOf("Etude in E"), names(db.getSongsByComposer(2)))
        // An unknown id gives null rather than throwing.
        assertEquals(null, db.getSongById(99))
    }

    @Test
    fun localisedTextsFallBackToEnglish() {
        // Under German both the localised name and the localised details come back; in the
        // composer list only composer 1's name changes, and composer 2 keeps its English name.
        Locale.setDefault(Locale.GERMANY)
        assertEquals("Deutsche Angaben zum ersten Komponisten.", details(1))
        assertEquals("Erster Komponist", db.getComposerDetails(1)!!.getName())
        assertEquals(listOf("Erster Komponist", "Second Composer"), db.getComposers().map { it.name })

        // French has its columns, left empty: the English text and the plain name stand in.
        Locale.setDefault(Locale.FRANCE)
        assertEquals("English details of the first composer.", details(1))
        assertEquals("First Composer", db.getComposerName(1))
        assertEquals(listOf("First Composer", "Second Composer"), db.getComposers().map { it.name })

        // Polish has a details column but no name column: the name query keeps to Name.
        Locale.setDefault(Locale("pl", "PL"))
        assertEquals("First Composer", db.getComposerName(1))
        assertEquals("English details of the first composer.", details(1))

        assertEquals(null, db.getComposerDetails(99))
    }

    @Test
    fun favouritesOfPartsAndWrittenSongs() {
        val parent = db.getSongsByComposer(1).first { it.hasParts() }
        // Favouriting the parent reaches its parts: all parts then count as favourite, and
        // getFavouriteSongs returns 2 songs.
        assertTrue(db.setFavourite(parent.getId(), true))
        assertTrue(db.allPartsFavourite(parent.getId()))
        assertEquals(2, db.getFavouriteSongs().size)

        val firstPart = db.getSongParts(parent.getId())[0]
        firstPart.setFavourite(false)
        firstPart.setDownloaded(true)
        firstPart.setLocalPath("/music/part.mp3")
        // updateSong writes back the object's favourite flag, download flag and path; one part no
        // longer favourite is enough to make allPartsFavourite false.
        assertTrue(db.updateSong(firstPart))
        assertFalse(db.allPartsFavourite(parent.getId()))

        val stored = db.getSongById(firstPart.getId())!!
        assertFalse(stored.isFavourite())
        assertTrue(stored.isDownloaded())
        assertEquals("/music/part.mp3", stored.getLocalPath())
        // Only the part just written counts as downloaded.
        assertEquals(listOf(firstPart.getId()), db.getDownloadedSongs().map { it.getId() })
    }
}
