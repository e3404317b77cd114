package app.renlevo.android.model

/**
 * Picks the candidates whose songs are all already known.
 */
object CandidateFilter {

    data class Candidate(
        val id: String,
        val songIds: List<String>,
    )

    /**
     * Returns the IDs of candidates with >=1 song AND every song present in
     * [knownSongIds].
     *
     * Candidates with no songs are never returned.
     */
    fun filterCandidates(
        candidates: List<Candidate>,
        knownSongIds: Set<String>,
    ): Set<String> {
        /**
         * An empty song list is excluded explicitly because all() is true on it; duplicate ids
         * collapse into one.
         */
        return candidates
            .filter { c -> c.songIds.isNotEmpty() && c.songIds.all { knownSongIds.contains(it) } }
            .map { it.id }
            .toSet()
    }
}
