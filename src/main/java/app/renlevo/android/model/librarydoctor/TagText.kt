package app.renlevo.android.model.librarydoctor

/** Trimming of tag text as read from a file. */
object TagText {
    /** The trimmed text, or null when nothing is left. */
    fun trimToNull(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }
}
