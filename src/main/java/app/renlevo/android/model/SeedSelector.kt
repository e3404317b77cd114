package app.renlevo.android.model

import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Shared seed-selection logic for the similar-songs surfaces.
 */
object SeedSelector {

    /**
     * Number of seeds allotted to a list of [size] items: roughly 1 seed per 2
     * items, ceilinged at 3.
     */
    fun seedCount(size: Int): Int {
        // Zero or negative sizes get no seeds.
        if (size <= 0) return 0
        // Integer halving: 1 item gives 0 seeds, 5 items give 2; from 6 items on the count is
        // always 3.
        if (size < 6) return minOf(3, size / 2)
        return 3
    }

    /**
     * The top entries by weight, as a set. Entries without a positive weight are
     * ignored; no weights means no result.
     */
    fun topSeeds(items: List<String>, weights: Map<String, Long>): Set<String> {
        // Duplicates count once, both for the limit and for the ranking.
        val distinct = items.distinct()
        val limit = seedCount(distinct.size)
        if (limit <= 0 || weights.isEmpty()) return emptySet()
        // Entries without a positive weight drop out, so fewer than limit seeds can come back;
        // toSet keeps the ranked order.
        return distinct
            .mapIndexedNotNull { index, item -> weights[item]?.takeIf { it > 0 }?.let { Triple(index, item, it) } }
            // Weight descending, then first-seen ascending.
            .sortedWith(
                compareByDescending<Triple<Int, String, Long>> { it.third }
                    .thenBy { it.first },
            )
            .take(limit)
            .map { it.second }
            .toSet()
    }

    /**
     * Distinct entries weighted by the position of their first occurrence:
     * earlier entries weigh more (list size minus index). First-seen order is
     * preserved.
     */
    fun firstSeenWeights(items: List<String>): Map<String, Long> {
        val counts = LinkedHashMap<String, Long>()
        val size = items.size
        items.forEachIndexed { index, item ->
            if (item !in counts) {
                // Only the first occurrence sets the weight: ["a","b","a"] gives a=3, b=2. Every
                // value is at least 1.
                counts[item] = (size - index).toLong()
            }
        }
        return counts
    }

    /**
     * The normalized [primary] artist, or null when it is missing, is a
     * "Various Artists" credit, or [artists] holds more than one distinct name.
     */
    fun sharedArtistName(primary: String?, artists: List<String>): String? {
        val trimmed = ArtistNormalizer.stripFeatures(primary) ?: return null
        // This check ignores case.
        if (trimmed.equals("Various Artists", ignoreCase = true)) return null
        // Names are compared trimmed and lowercased, with blanks ignored; an empty list keeps the
        // primary name.
        val distinct = artists
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        return if (distinct.size > 1) null else trimmed
    }

    /**
     * Keep only the ids from [candidateIds] that belong to [ownedTracks]
     * (order preserved).
     */
    fun filterByTrackIds(
        candidateIds: Set<String>,
        ownedTracks: List<Track>,
    ): Set<String> {
        if (candidateIds.isEmpty()) return emptySet()
        // The ids are hashed once, so each candidate lookup takes constant time.
        val owned = ownedTracks.mapTo(HashSet()) { it.id }
        return candidateIds.filterTo(LinkedHashSet()) { it in owned }
    }
}
