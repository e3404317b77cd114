package app.renlevo.android.api.librarydoctor

/** Navidrome `/api/{resource}` resource types and their path segment. */
enum class LibraryResourceType(val resource: String) {
    /**
     * Segments are singular, so songs are requested at /api/song.
     */
    SONGS("song"),
    ARTISTS("artist"),
}
