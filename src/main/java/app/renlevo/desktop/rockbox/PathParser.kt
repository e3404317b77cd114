package app.renlevo.desktop.rockbox

/**
 * Splits a slash-separated file path into its directory folders and its record
 * name. A bare filename ("42.opus") has no folders and gets an empty folder list.
 */
internal object PathParser {
    /**
     * The result of parsing a path: [folders] holds the directory names
     * (e.g. ["Tannhäuser", "Disc 1"]) and [stem] is the record name with
     * its extension stripped.
     */
    data class Parts(
        val folders: List<String>,
        val stem: String,
    )

    /**
     * Parses a path into its folder chain and record name.
     *
     * Splits on `/`, drops empty and traversal segments (`.` and `..`), and strips
     * the extension from the leaf, returning null if no leaf remains.
     *
     * @param relativePath the slash-separated file path.
     * @return the [Parts], or null if [relativePath] is null or has no leaf name.
     */
    fun parse(relativePath: String?): Parts? {
        if (relativePath == null) return null
        // Drop traversal and empty segments so no `..` ends up in the folder chain.
        val parts = relativePath.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
        /**
         * A path made only of slashes, "." or ".." has no leaf and yields null.
         */
        val leaf = parts.lastOrNull() ?: return null
        val stem = leaf.stripExtension()
        if (stem.isEmpty()) return null
        /**
         * Traversal segments are dropped, not resolved: "a/./b/../42.opus" gives folders ["a",
         * "b"] and stem "42".
         */
        return Parts(folders = parts.dropLast(1), stem = stem)
    }

    private fun String.stripExtension(): String {
        // Only the last dot counts, so "track.v2.opus" keeps the stem "track.v2".
        val dot = lastIndexOf('.')
        // A leading dot (".hidden") or a trailing dot ("photo.") is not an
        // extension; a dot anywhere between starts one.
        return if (dot > 0 && dot < length - 1) substring(0, dot) else this
    }
}
