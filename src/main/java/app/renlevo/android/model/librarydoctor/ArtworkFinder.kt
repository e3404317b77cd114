package app.renlevo.android.model.librarydoctor

/**
 * Pure path + filename logic behind Library Doctor's artwork search. The search crawls from the
 * song's own folder up through its ancestors, then falls back to a caller-supplied list of other
 * folders in sorted order.
 */
object ArtworkFinder {

    /** A found artwork file: [relativePath] is the file's full path relative to the music root. */
    data class Found(
        val relativePath: String,
        val inArtistFolder: Boolean,
    )

    // ---- Filename validation ----

    private val IMAGE_EXTENSIONS = setOf(
        "jpg", "jpeg", "png", "webp", "gif", "bmp", "avif", "svg", "tif", "tiff", "heic", "jxl",
    )

    /**
     * A dot at index 0 counts as no extension, so ".jpg" yields "" and is not an image; "artist."
     * also yields "".
     */
    private fun fileExtension(filename: String): String {
        val dot = filename.lastIndexOf('.')
        return if (dot <= 0) "" else filename.substring(dot + 1)
    }

    private fun stripExtension(filename: String): String {
        val dot = filename.lastIndexOf('.')
        return if (dot <= 0) filename else filename.substring(0, dot)
    }

    /** Valid when the name starts with `artist.` (case-insensitive) and the extension is an image. */
    fun isArtistImage(filename: String): Boolean {
        val lower = filename.lowercase()
        // Matching runs on the lowercased name, so "Artist.JPG" passes; the set holds only
        // lowercase extensions.
        return lower.startsWith("artist.") && fileExtension(lower) in IMAGE_EXTENSIONS
    }

    // ---- Natural sorting ----

    /** Sort by the filename stem first, then the full filename, numeric segments in numeric order. */
    fun sortNaturally(filenames: List<String>): List<String> =
        filenames.sortedWith(::compareArtworkPaths)

    private fun compareArtworkPaths(a: String, b: String): Int {
        val na = a.lowercase()
        val nb = b.lowercase()
        // Stems go first so "artist.jpg" sorts before "artist.a.jpg". A whole-name compare would
        // put 'a' before 'j' and reverse them.
        val stemCompare = compareNatural(stripExtension(na), stripExtension(nb))
        if (stemCompare != 0) return stemCompare
        return compareNatural(na, nb)
    }

    /** Natural-order string comparison: numeric runs compare by numeric value, text case-sensitively. */
    fun compareNatural(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]
            val cb = b[j]
            // Digit runs are compared by length after leading zeros are stripped, then digit by
            // digit. This never parses, so very long runs cannot overflow. Example: "2" < "10",
            // and "007" ties with "7".
            if (isAsciiDigit(ca) && isAsciiDigit(cb)) {
                var ei = i
                while (ei < a.length && isAsciiDigit(a[ei])) ei++
                var ej = j
                while (ej < b.length && isAsciiDigit(b[ej])) ej++
                val na = a.substring(i, ei).trimStart('0')
                val nb = b.substring(j, ej).trimStart('0')
                if (na.length != nb.length) return na.length - nb.length
                val c = na.compareTo(nb)
                if (c != 0) return c
                i = ei
                j = ej
            } else {
                if (ca != cb) return ca - cb
                i++
                j++
            }
        }
        // When one side runs out, the shorter remainder sorts first. Names equal apart from
        // leading zeros compare as 0.
        return (a.length - i) - (b.length - j)
    }

    private fun isAsciiDigit(c: Char): Boolean = c in '0'..'9'

    // ---- Path math ----

    /** The current path (root = ""), then up to two ancestors, for the artist-folder crawl. */
    fun parentPaths(relativePath: String): List<String> {
        val out = mutableListOf<String>()
        var current = relativePath
        // At most three entries: the path itself, then two parents. It stops after any path with
        // no segments, so the root is never repeated.
        repeat(3) {
            out += current
            if (LibraryDoctor.splitPath(current).isEmpty()) return out
            current = LibraryDoctor.parentPath(current)
        }
        return out
    }

    /**
     * The root folder is "", so files there get no leading slash.
     */
    fun joinPath(folder: String, filename: String): String =
        if (folder.isEmpty()) filename else "$folder/$filename"

    // ---- Search ----

    /**
     * Walk the song folder and then up to two of its ancestors; in each, take the first image named
     * `artist.*`, naturally sorted. [entries] lists a folder's filenames (null counts as empty). If
     * none of those folders has one, try [artistMatchedPaths] in sorted order the same way.
     * [Found.inArtistFolder] is true only for a match in the song's own folder.
     */
    fun findArtwork(
        songRelativePath: String,
        artistMatchedPaths: List<String>,
        entries: (String) -> List<String>?,
    ): Found? {
        val crawledFolders = parentPaths(songRelativePath)

        for (folder in crawledFolders) {
            val first = sortNaturally((entries(folder) ?: emptyList()).filter(::isArtistImage)).firstOrNull()
                ?: continue
            // Only the song's own folder sets inArtistFolder; an ancestor match reports false.
            return Found(joinPath(folder, first), folder == songRelativePath)
        }

        // The fallback folders use plain string order, not natural order, so the same inputs
        // always give the same result.
        val allFolders = artistMatchedPaths.sorted()

        for (folder in allFolders) {
            val first = sortNaturally((entries(folder) ?: emptyList()).filter(::isArtistImage)).firstOrNull()
                ?: continue
            return Found(joinPath(folder, first), false)
        }
        return null
    }
}
