package app.renlevo.android.model

/**
 * A null or blank album never leaves a dangling " · " separator. A null flag counts as on.
 */
object DisplayText {
    /** A missing flag reads as true. */
    fun booleanOrTrue(raw: Boolean?): Boolean = raw ?: true

    /** Joins `value · album` when [showsAlbum] is set and [album] isn't blank; otherwise just [value]. */
    fun joinWithDot(value: String, album: String?, showsAlbum: Boolean): String =
        if (showsAlbum && !album.isNullOrBlank()) "$value · $album" else value
}
