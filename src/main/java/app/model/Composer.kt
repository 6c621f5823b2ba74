package app.model

/** One row of the Composers table: its id and its name in the device language. */
class Composer(private val id: Int, val name: String) {
    fun getId(): Int = id
}
