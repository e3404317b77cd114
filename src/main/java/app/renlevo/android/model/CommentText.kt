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

    fun kind(): String = type

    fun detail(): String = center
}
