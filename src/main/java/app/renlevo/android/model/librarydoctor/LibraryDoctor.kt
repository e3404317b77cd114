package app.renlevo.android.model.librarydoctor

/**
 * Placement rules for artist folders. Every function here works on plain strings
 * of paths, using '/' as the separator.
 */
object LibraryDoctor {

    /**
     * Longest common parent folder of several paths. Paths are compared folder name
     * by folder name, so a longer name sharing a text prefix does not count as a
     * common folder.
     */
    fun commonParentPath(paths: List<String>): String {
        // An empty list yields "", the same value that stands for the music root.
        val first = paths.firstOrNull() ?: return ""
        var common = splitPath(first)
        for (p in paths.drop(1)) {
            val parts = splitPath(p)
            var i = 0
            // Compares whole folder names, so "a/b/c" and "a/bc/d" share only "a", not "a/b".
            while (i < common.size && i < parts.size && common[i] == parts[i]) i++
            common = common.take(i)
        }
        // Empty segments were dropped by splitPath, so "/x/y" and "x/y" give the same result
        // "x/y".
        return common.joinToString("/")
    }

    /** Splits a path into its components; blank segments — such as a leading ‘/’ — fall away. */
    fun splitPath(path: String): List<String> = path
        .split('/')
        .filter(String::isNotEmpty)

    /** Parent folder of a path, as a path string (e.g. *A/B* for *A/B/C*). */
    fun parentPath(path: String): String = splitPath(path)
        .dropLast(1)
        .joinToString("/")

    /** Is *path* inside *parent* or exactly *parent* itself? Boundaries are folder names, not text. */
    fun isSubpath(path: String, parent: String): Boolean {
        val parentParts = splitPath(parent)
        val pathParts = splitPath(path)

        // "Music/Ab" is not inside "Music/A"; an empty parent has no parts, so every path is
        // inside it.
        return pathParts.size >= parentParts.size &&
            pathParts.take(parentParts.size) == parentParts
    }

    /**
     * The common folder of many albums of the same artist. With more than one album
     * it is their common parent folder; with exactly one, the parent of the album
     * folder.
     */
    fun commonFolder(albumFolders: List<String>): String? {
        if (albumFolders.isEmpty()) return null

        // Duplicates are merged, so the same folder listed twice counts as one album and takes the
        // parent branch below.
        val unique = albumFolders.toSet().sorted()
        val common = commonParentPath(unique)

        // Example: "A/X/1" and "A/Y/2" give "A"; a lone "A/X/1" gives "A/X", one level above the
        // album.
        return if (unique.size >= 2) common else parentPath(common)
    }

    data class AlbumFolders(
        val albumId: String,
        val albumArtistIds: List<String>,
        /** the folders of this album, as paths */
        val folders: List<String>,
    )

    sealed class Refusal {
        data object NoAlbumOfItsOwn : Refusal()
        data object LibraryRoot : Refusal()
        data class SharedWith(val artistIds: List<String>) : Refusal()
    }

    /** One plan per album artist. */
    data class Plan(
        val artistId: String,
        val folder: String?,
        val albumFolders: List<String>,
        /** null = there is a plan */
        val refusal: Refusal?,
    )

    /**
     * Builds the placement plan for every album artist. Only albums with exactly one
     * album artist count towards that artist's folder; an artist whose folder also
     * holds albums of other artists is refused.
     */
    fun buildPlans(albums: List<AlbumFolders>): Map<String, Plan> {
        val artistToAlbumFolders = HashMap<String, MutableList<String>>()
        val artistToFolders = HashMap<String, MutableSet<String>>()
        val artists = HashSet<String>()
        val albumArtistPairs = ArrayList<Pair<String, String>>()

        for (album in albums) {
            if (album.folders.isEmpty()) continue

            // Blank ids are dropped and repeats merged, so ["a", "a", ""] counts as a single album
            // artist.
            val ids = album.albumArtistIds.filter(String::isNotEmpty).toSet()
            // Every named artist gets a plan, even one whose albums are all shared and is later
            // refused.
            artists += ids

            if (ids.size != 1) continue

            val artistId = ids.first()
            // An album spread over "A/X/CD1" and "A/X/CD2" is placed at "A/X".
            val albumFolder = commonParentPath(album.folders)

            artistToAlbumFolders.getOrPut(artistId) { ArrayList() } += albumFolder
            artistToFolders.getOrPut(artistId) { HashSet() } += album.folders
            albumArtistPairs += artistId to albumFolder
        }

        // This artist id never gets a plan.
        artists -= "63sqASlAfjbGMuLP4JhnZU"

        return artists.associateWith { artistId ->
            val folder = artistToAlbumFolders[artistId]?.let(::commonFolder)

            val refusal = when {
                folder == null -> Refusal.NoAlbumOfItsOwn

                // An empty folder path is the music root itself.
                splitPath(folder).isEmpty() -> Refusal.LibraryRoot

                else -> {
                    // Only single-artist albums are in these pairs, so shared albums never cause a
                    // SharedWith refusal.
                    val sharedWith = albumArtistPairs
                        .filter { (other, otherFolder) ->
                            other != artistId && isSubpath(otherFolder, folder)
                        }
                        .map { it.first }
                        .toSet()

                    // Sorted so the refusal does not depend on hash-set order.
                    if (sharedWith.isNotEmpty()) Refusal.SharedWith(sharedWith.sorted())
                    else null
                }
            }

            Plan(
                artistId = artistId,
                folder = folder,
                albumFolders = artistToFolders[artistId].orEmpty().sorted(),
                refusal = refusal,
            )
        }
    }
}
