package app.renlevo.android.model

/**
 * The record a generated playlist keeps in its comment, one `nb1:type:center:owner:sid:timeMs`
 * line ([NoteRecordParser] reads it): [type] is the mix's kind ("timeofday", "dailymix", or
 * "control" for the control playlist) and [center] its detail ("morning", a genre, an artist).
 */
data class CommentText(
    val type: String,
    val center: String,
    val owner: String,
    val sid: String,
    val timeMs: Int,
) {
    val text: String get() = type
    val visibility: String get() = type
    val section: String get() = type
    val name: String get() = center

    /** The fifth field is the record's state ("ready" in the control line); a mix still being built reads "learning". */
    val learning: Boolean get() = sid.equals("learning", ignoreCase = true)

    /** The day the record was written (`YYYY-MM-DD`, UTC): its time field counts seconds, as an Int holds no epoch milliseconds. */
    val date: String get() = java.time.LocalDate.ofEpochDay(timeMs / 86_400L).toString()

    /** Records that tie on every other key sort by their time, oldest first. */
    val priority: Int get() = timeMs

    fun kind(): String = type

    fun detail(): String = center
}
