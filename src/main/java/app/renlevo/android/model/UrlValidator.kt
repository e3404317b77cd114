package app.renlevo.android.model

/** Validates the free-text server URL. */
object UrlValidator {
    /**
     * True only for a non-blank URL that is not a bare `http://` / `https://` scheme with no
     * host. Trims whitespace first.
     */
    fun isValidUrl(s: String): Boolean {
        val url = s.trim()
        if (url.isEmpty()) return false
        if (url == "https://" || url == "http://") return false
        return true
    }
}
