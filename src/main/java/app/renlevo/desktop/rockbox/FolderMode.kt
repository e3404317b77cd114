package app.renlevo.desktop.rockbox

/**
 * How tracks are laid out on disk: under `Artist/Album/`, mirroring the server's own
 * folder tree, or arranged per a template.
 */
enum class FolderMode(val value: String) {
    ARTIST_ALBUM("artistAlbum"),

    /** Mirror the server library's own directory tree. */
    SERVER("server"),

    /** Arrange per a path template. */
    TEMPLATE("template");

    companion object {
        /**
         * ARTIST_ALBUM is used both as the default and as the fallback.
         */
        val default: FolderMode get() = ARTIST_ALBUM

        /**
         * A null or unrecognized value falls back to the default rather than failing.
         */
        fun fromValue(value: String?): FolderMode =
            entries.firstOrNull { it.value == value } ?: default
    }
}
