package app.renlevo.android.model

/** Album title helpers. */
object AlbumNames {
    /**
     * Trims `album`; if the trimmed value is null, blank or the
     * "[Unknown Album]" placeholder, returns [fallback]; otherwise returns
     * the trimmed value.
     */
    fun albumOr(album: String?, fallback: String): String {
        val trimmed = album?.trim().orEmpty()
        // The placeholder check ignores case and runs after trimming, so " [unknown album] " also
        // gives fallback.
        return if (trimmed.isEmpty() || trimmed.equals("[Unknown Album]", ignoreCase = true)) fallback else trimmed
    }
}
