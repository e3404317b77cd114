package app.renlevo.desktop.scenes

internal object PlaylistUriParser {
    /**
     * Parse a `playlist:<id>` uri into an `(id, "playlist")` pair. Returns null when [enable] is
     * false or the id after the prefix is empty.
     */
    fun parsePlaylistUri(enable: Boolean, uri: String): Pair<String, String>? {
        if (!enable) return null
        // A uri lacking the prefix is kept whole and taken as the id.
        val id = uri.removePrefix("playlist:")
        if (id.isEmpty()) return null
        return id to "playlist"
    }
}
