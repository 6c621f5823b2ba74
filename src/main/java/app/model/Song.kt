package app.model

/**
 * One row of the Songs table. Flags are kept as the table holds them (1/0); a part names its song
 * in isPartOf, and a top-level song holds -1 there.
 */
class Song(
    private val id: Int,
    private val composerId: Int,
    private val name: String,
    private val link: String,
    private var location: String?,
    private var downloaded: Int,
    private var favourite: Int,
    private val multipart: Int,
    private val isPartOf: Int,
    private var isPlaying: Int
) {
    fun getId(): Int = id

    fun getName(): String = name

    fun getUrl(): String = link

    fun getLocalPath(): String? = location

    fun setLocalPath(path: String?) {
        location = path
    }

    fun isDownloaded(): Boolean = downloaded == 1

    fun setDownloaded(value: Boolean) {
        downloaded = if (value) 1 else 0
    }

    fun isFavourite(): Boolean = favourite == 1

    fun setFavourite(value: Boolean) {
        favourite = if (value) 1 else 0
    }

    fun hasParts(): Boolean = multipart == 1

    fun getParentId(): Int = isPartOf

    fun getPlayState(): Int = isPlaying

    fun setPlayingState(state: Int) {
        isPlaying = state
    }

    /**
     * No column records a download under way, and rows are read afresh from the database, so a
     * song read here is never mid-download.
     */
    fun isDownloading(): Boolean = false
}
