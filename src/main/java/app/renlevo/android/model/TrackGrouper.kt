package app.renlevo.android.model

/**
 * Pure grouping model for the disc-grouped album listing: empty-in/empty-out,
 * null-disc→1, numeric sort, stored titles verbatim, hasMultipleDiscs.
 */
object TrackGrouper {

    /**
     * Group [tracks] by disc. [titles] maps disc number → stored disc title.
     * Empty tracks → empty list.
     */
    fun groupByDisc(tracks: List<Track>, titles: Map<Int, String?>): List<DiscGroup> {
        if (tracks.isEmpty()) return emptyList()

        val byDisc = mutableMapOf<Int, MutableList<Track>>()
        for (track in tracks) {
            // A track without a disc number joins any tracks that are explicitly on disc 1.
            val disc = track.discNumber ?: 1
            byDisc.getOrPut(disc) { mutableListOf() }.add(track)
        }

        // Discs are sorted as integers (2 before 10), and tracks keep their input order within a
        // disc. A disc missing from [titles] gets a null title.
        return byDisc.keys.sorted().map { discNumber ->
            DiscGroup(
                discNumber = discNumber,
                title = titles[discNumber],
                tracks = byDisc[discNumber]!!,
            )
        }
    }

    /** Whether the album has more than one disc. */
    fun hasMultipleDiscs(groups: List<DiscGroup>): Boolean = groups.size > 1
}
