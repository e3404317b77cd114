/*
 * Groups track entries by artist and album into a flat, indented list of nodes for display. Each
 * group node rolls up its tracks' download states, done counts and byte totals. Children appear
 * only when their parent's id is in the expanded set. A separate function summarizes the state
 * counts as one line of text.
 */
package app.renlevo.android.model

object TrackModel {

    enum class DownloadState {
        DOWNLOADING,
        QUEUED,
        FAILED,
        DONE;

        companion object {
            /**
             * States are checked in the order DOWNLOADING, QUEUED, FAILED, DONE, so {DONE, FAILED,
             * QUEUED} gives QUEUED, and an empty collection counts as DONE.
             */
            fun aggregate(states: Collection<DownloadState>): DownloadState = when {
                states.isEmpty() -> DONE
                states.any { it == DOWNLOADING } -> DOWNLOADING
                states.any { it == QUEUED } -> QUEUED
                states.any { it == FAILED } -> FAILED
                else -> DONE
            }
        }
    }

    /**
     * Input entry for the tree builder.
     */
    data class Entry(
        val trackId: String,
        val title: String,
        val artist: String?,
        val album: String?,
        val state: DownloadState,
        val bytes: Long = 0L,
    )

    /** Rendered node of the flat artist/album/track list. */
    data class Node(
        val id: String,
        val label: String,
        val depth: Int,
        val state: DownloadState,
        val done: Int,
        val total: Int,
        val bytes: Long? = null,
        val trackId: String? = null,
    ) {
        /**
         * This is the fraction of DONE tracks, so 3 of 4 gives 0.75, and a zero total gives 0.0
         * instead of dividing.
         */
        val progress: Double
            get() = if (total > 0) done.toDouble() / total.toDouble() else 0.0
    }

    /**
     * Build a flat list of [Node]s covering artist → album → track.
     */
    fun buildNodes(entries: List<Entry>, expanded: Set<String>): List<Node> {
        if (entries.isEmpty()) return emptyList()

        // Linked maps keep artists and albums in the order they first appear in the input, which
        // sets the output order.
        val artistBuckets = linkedMapOf<String, LinkedHashMap<String, MutableList<Entry>>>()
        for (e in entries) {
            // Null or blank names fall into shared placeholder buckets, so tracks missing tags
            // still group together.
            val artist = e.artist?.trim()?.takeIf { it.isNotEmpty() } ?: "Unknown Artist"
            val album = e.album?.trim()?.takeIf { it.isNotEmpty() } ?: "Unknown Album"
            artistBuckets.getOrPut(artist) { linkedMapOf() }
                .getOrPut(album) { mutableListOf() }
                .add(e)
        }

        val out = mutableListOf<Node>()
        for ((artistName, albums) in artistBuckets) {
            val artistAll = albums.values.flatten()
            // Ids are built from the trimmed names, and callers must put these same strings in
            // expanded to open a node.
            val artistId = "artist:$artistName"
            out += Node(
                id = artistId,
                label = artistName,
                depth = 0,
                state = DownloadState.aggregate(artistAll.map { it.state }),
                done = artistAll.count { it.state == DownloadState.DONE },
                total = artistAll.size,
                bytes = artistAll.sumOf { it.bytes },
            )
            // A collapsed artist emits only its summary row, and its albums and tracks are
            // skipped.
            if (artistId !in expanded) continue

            for ((albumName, albumTracks) in albums) {
                // The album id includes the artist, so albums with the same name under different
                // artists expand separately.
                val albumId = "album:$artistName/$albumName"
                out += Node(
                    id = albumId,
                    label = albumName,
                    depth = 1,
                    state = DownloadState.aggregate(albumTracks.map { it.state }),
                    done = albumTracks.count { it.state == DownloadState.DONE },
                    total = albumTracks.size,
                    bytes = albumTracks.sumOf { it.bytes },
                )
                if (albumId !in expanded) continue

                for (t in albumTracks) {
                    // A track row shows a size only once it is done, while the group rows above
                    // sum bytes over all tracks regardless of state.
                    val bytes = if (t.state == DownloadState.DONE) t.bytes else null
                    val done = if (t.state == DownloadState.DONE) 1 else 0
                    out += Node(
                        id = "track:${t.trackId}",
                        label = t.title,
                        depth = 2,
                        state = t.state,
                        done = done,
                        total = 1,
                        bytes = bytes,
                        trackId = t.trackId,
                    )
                }
            }
        }
        return out
    }

    /** Status summary string. */
    fun describeStatus(entries: List<Entry>): String {
        // Only nonzero counts are listed, in a fixed order and joined by three spaces, as in "2
        // downloading   5 on this computer".
        if (entries.isEmpty()) return ""
        val downloading = entries.count { it.state == DownloadState.DOWNLOADING }
        val queued = entries.count { it.state == DownloadState.QUEUED }
        val failed = entries.count { it.state == DownloadState.FAILED }
        val done = entries.count { it.state == DownloadState.DONE }
        val parts = mutableListOf<String>()
        if (downloading > 0) parts += "$downloading downloading"
        if (queued > 0) parts += "$queued queued"
        if (failed > 0) parts += "$failed failed"
        if (done > 0) parts += "$done on this computer"
        return parts.joinToString("   ")
    }
}
