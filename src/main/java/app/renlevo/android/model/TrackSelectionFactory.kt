package app.renlevo.android.model

import kotlin.random.Random

/**
 * Builds a queue for the selected source list, optionally sequencing by musical
 * similarity.
 */
object TrackSelectionFactory {
    fun selectTracks(
        allTracks: List<Track>,
        startIndex: Int,
        shuffleMode: Boolean,
        similarMode: Boolean,
        random: Random = Random.Default,
    ): List<Track> = if (!similarMode) {
        // [random] is passed only in similar mode; this path gets just the shuffle flag.
        TrackSelector.arrangeQueue(allTracks, startIndex, shuffleAfterCurrentGroup = shuffleMode)
    } else {
        TrackSimilarity.sequenceFrom(allTracks, startIndex, shuffle = shuffleMode, random = random)
    }
}
