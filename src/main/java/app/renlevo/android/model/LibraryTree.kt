/*
 * Groups tracks into an artist → album → track hierarchy and flattens it into an ordered list of
 * rows for a tree display. Each track is grouped by its album artist (or its artist when that is
 * null) and its album, with "Unknown Artist" and "Unknown Album" for blank values. Rows are
 * emitted depth-first, and an artist's albums or an album's tracks appear only when that row's id
 * is in `expanded`. Every row carries song, download and duration totals computed through the
 * caller's `isDownloaded` check. `summarize` groups the same way to count artists and albums.
 */
package app.renlevo.android.model

object LibraryTree {
    data class Node(
        val id: String,
        val label: String,
        val depth: Int,
        val songs: Int,
        val downloaded: Int,
        val seconds: Int,
        val trackId: String? = null
    ) {
        /**
         * False for a node with zero songs, even though downloaded equals songs there.
         */
        val isFullyDownloaded: Boolean get() = songs > 0 && downloaded == songs
    }

    fun buildNodes(
        tracks: List<Track>,
        expanded: Set<String>,
        isDownloaded: (String) -> Boolean
    ): List<Node> {
        if (tracks.isEmpty()) {
            return emptyList()
        }
        val artists = LinkedHashMap<String, LinkedHashMap<String, MutableList<Track>>>()
        for (track in tracks) {
            // A non-null but blank albumArtist becomes "Unknown Artist"; the artist field is used
            // only when albumArtist is null.
            val artist = (track.albumArtist ?: track.artist)?.trim().takeUnless { it.isNullOrEmpty() }
                ?: "Unknown Artist"
            val album = track.album?.trim().takeUnless { it.isNullOrEmpty() } ?: "Unknown Album"
            artists.getOrPut(artist) { LinkedHashMap() }
                .getOrPut(album) { mutableListOf() }
                .add(track)
        }
        val nodes = mutableListOf<Node>()
        // Case-insensitive first, then exact string order, so "ABBA" and "abba" stay separate
        // groups and "ABBA" sorts first.
        for (artist in artists.keys.sortedWith(artistOrder)) {
            val albums = artists.getValue(artist)
            val allTracks = albums.values.flatten()
            val artistId = "artist:$artist"
            // The artist row totals cover all of its albums whether or not it is expanded; a null
            // duration counts as 0 seconds.
            nodes.add(
                Node(
                    artistId,
                    artist,
                    0,
                    allTracks.size,
                    allTracks.count { isDownloaded(it.id) },
                    allTracks.sumOf { it.duration ?: 0 }
                )
            )
            // A collapsed artist contributes only its own row, so its album ids are never checked.
            if (artistId !in expanded) {
                continue
            }
            for (album in albums.keys.sortedWith(artistOrder)) {
                val albumTracks = albums.getValue(album)
                // Putting the artist in the id keeps albums with the same name under different
                // artists apart.
                val albumId = "album:$artist/$album"
                nodes.add(
                    Node(
                        albumId,
                        album,
                        1,
                        albumTracks.size,
                        albumTracks.count { isDownloaded(it.id) },
                        albumTracks.sumOf { it.duration ?: 0 }
                    )
                )
                if (albumId !in expanded) {
                    continue
                }
                // Orders by disc, then track number, then lowercase title; tracks without a disc
                // or track number sort after the numbered ones.
                for (track in albumTracks.sortedWith(trackOrder)) {
                    nodes.add(
                        Node(
                            "track:${track.id}",
                            track.title,
                            2,
                            1,
                            if (isDownloaded(track.id)) 1 else 0,
                            track.duration ?: 0,
                            track.id
                        )
                    )
                }
            }
        }
        return nodes
    }

    fun summarize(tracks: List<Track>, isDownloaded: (String) -> Boolean): String {
        if (tracks.isEmpty()) {
            return ""
        }
        // Uses the same artist derivation as buildNodes so the counts match the tree's top-level
        // rows.
        val artists = tracks.map { track ->
            (track.albumArtist ?: track.artist)?.trim().takeUnless { it.isNullOrEmpty() }
                ?: "Unknown Artist"
        }.toSet().size
        val albums = tracks.map { track ->
            val artist = (track.albumArtist ?: track.artist)?.trim().takeUnless { it.isNullOrEmpty() }
                ?: "Unknown Artist"
            val album = track.album?.trim().takeUnless { it.isNullOrEmpty() } ?: "Unknown Album"
            // Albums are counted per (artist, album) pair, so one album name under two artists
            // counts as two.
            artist to album
        }.toSet().size
        val downloaded = tracks.count { isDownloaded(it.id) }
        val line = mutableListOf("$artists artists", "$albums albums", "${tracks.size} songs")
        if (downloaded > 0) {
            // For example, "2 artists   3 albums   10 songs   4 on this computer"; the download
            // part is left out when the count is zero.
            line.add("$downloaded on this computer")
        }
        return line.joinToString("   ")
    }

    private fun lowerCaseKey(s: String): Comparable<*> = s.lowercase()

    private fun identityKey(s: String): Comparable<*> = s

    private fun discKey(track: Track): Comparable<*> = track.discNumber ?: Int.MAX_VALUE

    private fun trackNumberKey(track: Track): Comparable<*> = track.trackNumber ?: Int.MAX_VALUE

    private fun titleKey(track: Track): Comparable<*> = track.title.lowercase()

    private val artistOrder = compareBy<String>(::lowerCaseKey, ::identityKey)

    private val trackOrder = compareBy<Track>(
        ::discKey,
        ::trackNumberKey,
        ::titleKey
    )
}
