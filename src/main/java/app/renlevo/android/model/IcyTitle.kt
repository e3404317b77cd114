package app.renlevo.android.model

/**
 * A radio station's ICY `StreamTitle` once parsed.
 */
data class IcyTitle(
    /** The artist, when one could be found in the line. */
    val artist: String?,
    /** The title text to show. */
    val track: String
)
