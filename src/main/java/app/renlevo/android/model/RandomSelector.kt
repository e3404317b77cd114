/*
 * Orders tracks into a shuffled sequence where each next work stays close to the one before it.
 * buildProfile reduces a Track to numeric features, and the two TokenIndex tables it shares turn
 * strings into small ints. distance scores a pair of profiles, with lower meaning closer.
 * sequenceFrom puts the current track's work first, greedyOrder picks each following work from a
 * random sample near the previous one's last track, and the joined list goes through
 * DuplicateFilter.removeNearDuplicates.
 */
package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min
import kotlin.random.Random

object RandomSelector {
    class TokenIndex {
        private val ids = HashMap<String, Int>()

        /**
         * Ids follow first-seen order, so the first new string gets 0 and the next gets 1, and a
         * repeat returns its old id. Ids only compare within one index.
         */
        fun indexOf(value: String): Int = ids.getOrPut(value) { ids.size }
    }

    class TrackProfile(
        val artistId: Int?,
        val genreIds: IntArray,
        val moodIds: IntArray,
        val year: Int?,
        val bpm: Double?,
        val replayGainDb: Double?,
    )

    fun bothTrue(first: Boolean, second: Boolean): Boolean = first && second

    fun buildProfile(track: Track, artistIds: TokenIndex, genreMoodIds: TokenIndex): TrackProfile {
        return TrackProfile(
            artistId = (track.artistId.takeUnless { it.isNullOrEmpty() } ?: track.artist?.lowercase())
                ?.takeIf { it.isNotEmpty() }
                ?.let(artistIds::indexOf),
            genreIds = track.genresList.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
                .map { genreMoodIds.indexOf("g:$it") }.sorted().toIntArray(),
            moodIds = track.moods.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
                .map { genreMoodIds.indexOf("m:$it") }.sorted().toIntArray(),
            year = track.year ?: track.originalReleaseYear,
            bpm = track.bpm?.takeIf { it > 0 }?.toDouble(),
            replayGainDb = track.replayGainTrackDb?.toDouble()?.takeIf { it.isFinite() },
        )
    }

    /**
     * Walks both sorted arrays in one pass, advancing the smaller side. For [1,4] and [2,4]: 1<2
     * moves i, 4>2 moves k, then 4==4 returns true.
     */
    private fun sharesAny(a: IntArray, b: IntArray): Boolean {
        var i = 0
        var k = 0
        while (i < a.size && k < b.size) {
            when {
                a[i] == b[k] -> return true
                a[i] < b[k] -> i++
                else -> k++
            }
        }
        return false
    }

    // Symmetric distance between two track profiles.
    fun distance(a: TrackProfile, b: TrackProfile): Double {
        var d = 0.0
        // The same artist adds a large distance, which pushes the artist's tracks apart.
        if (a.artistId != null && a.artistId == b.artistId) d += 4.0
        // A missing genre list on either side adds 0.5, disjoint lists add 1.0 and a shared genre
        // adds nothing.
        if (a.genreIds.isEmpty() || b.genreIds.isEmpty()) d += 0.5
        else if (!sharesAny(a.genreIds, b.genreIds)) d += 1.0

        val ay = a.year
        val by = b.year
        // The year gap is capped at 30 and adds 0.04 per year, so 5 years add 0.2 and the most is
        // 1.2.
        if (ay != null && by != null) d += min(abs(ay - by), 30) / 10.0 * 0.4

        val abpm = a.bpm
        val bbpm = b.bpm
        if (abpm != null && bbpm != null) {
            val instant = abs(ln(abpm / bbpm))
            // Double or half tempo counts as a match. For 120 and 60 bpm, ln(120/(60*2)) is 0, so
            // nothing is added.
            val doubleOrHalf = min(abs(ln(abpm * 2.0 / bbpm)), abs(ln(abpm / (bbpm * 2.0))))
            // A tempo ratio of 1.3 or beyond adds the full 0.6.
            d += min(min(instant, doubleOrHalf) / ln(1.3), 1.0) * 0.6
        }

        val ad = a.replayGainDb
        val bd = b.replayGainDb
        // A 3 dB gain gap adds 0.5*0.4=0.2, and gaps of 6 dB or more add 0.4.
        if (ad != null && bd != null) d += min(abs(ad - bd) / 6.0, 1.0) * 0.4

        // A shared mood can bring the total to -0.2.
        if (a.moodIds.isNotEmpty() && b.moodIds.isNotEmpty() && sharesAny(a.moodIds, b.moodIds)) d -= 0.2
        return d
    }

    fun sequenceFrom(
        tracks: List<Track>,
        currentIndex: Int,
        preserveSeries: Boolean,
        random: Random,
    ): List<Track> {
        // An out-of-range index returns the input unchanged.
        if (currentIndex !in tracks.indices) return tracks

        val works = if (preserveSeries) TrackSelector.groupByWork(tracks) else tracks.map(::listOf)
        var prefix: List<Track> = emptyList()
        var remaining = ArrayList<List<Track>>(works.size)
        val currentId = tracks[currentIndex].id
        for (work in works) {
            // Only the first work holding the current track becomes the prefix, rotated so that
            // track leads: [a,b,c] with b gives [b,c,a].
            val start = if (prefix.isEmpty()) work.indexOfFirst { it.id == currentId } else -1
            if (start >= 0) prefix = work.drop(start) + work.take(start)
            else remaining.add(work)
        }
        // This fallback applies when no work holds the current track's id.
        if (prefix.isEmpty()) prefix = listOf(tracks[currentIndex])

        val ordered = greedyOrder(prefix, remaining, random)
        return DuplicateFilter.removeNearDuplicates(prefix + ordered.flatten())
    }

    // Orders the works greedily, starting from the last track of the queue. Each step shuffles up to
    // SAMPLE_SIZE remaining works to the front, drops those whose first track shares the anchor's artist
    // when the sample holds another artist, and picks at random among the closest few by [distance].
    fun greedyOrder(
        queue: List<Track>,
        works: List<List<Track>>,
        random: Random,
    ): List<List<Track>> {
        if (works.isEmpty()) return emptyList()
        val artistIds = TokenIndex()
        val genreMoodIds = TokenIndex()
        // Each work's first track is scored against the anchor, and its last track becomes the
        // next anchor once the work is chosen.
        val firstTrackProfile = works.map { buildProfile(it.first(), artistIds, genreMoodIds) }
        val lastTrackProfile = works.map { buildProfile(it.last(), artistIds, genreMoodIds) }
        var anchor = buildProfile(queue.last(), artistIds, genreMoodIds)
        val pool = works.indices.toMutableList()
        val ordered = ArrayList<List<Track>>(works.size)
        val scoreBuffer = DoubleArray(SAMPLE_SIZE)
        val positionBuffer = IntArray(SAMPLE_SIZE)
        while (pool.isNotEmpty()) {
            val sampleSize = min(SAMPLE_SIZE, pool.size)
            for (index in 0 until sampleSize) {
                // A partial Fisher–Yates pass, so pool[0 until sampleSize] ends up as a uniform
                // random sample.
                val selected = random.nextInt(index, pool.size)
                if (index != selected) java.util.Collections.swap(pool, index, selected)
            }
            val anchorArtist = anchor.artistId
            val hasOppositeArtist = anchorArtist != null &&
                (0 until sampleSize).any { firstTrackProfile[pool[it]].artistId != anchorArtist }
            var candidateCount = 0
            for (position in 0 until sampleSize) {
                val profile = firstTrackProfile[pool[position]]
                // If every sampled work shares the anchor's artist, all of them stay candidates,
                // so candidateCount is never 0.
                if (!hasOppositeArtist || anchorArtist == null || profile.artistId != anchorArtist) {
                    scoreBuffer[candidateCount] = distance(anchor, profile)
                    positionBuffer[candidateCount] = position
                    candidateCount++
                }
            }
            val tiedOrder = (0 until candidateCount).sortedWith(
                compareBy({ score: Int -> scoreBuffer[score] }, { tie: Int -> positionBuffer[tie] }),
            )
            val cutoff = scoreBuffer[tiedOrder[0]] + TOP_SCORE_BAND
            var topRange = 1
            // Scores 1.0, 1.5 and 1.9 give a cutoff of 1.75, so the pick is random between the
            // first two.
            while (topRange < min(TOP_RANDOM_CHOICES, candidateCount) &&
                scoreBuffer[tiedOrder[topRange]] < cutoff
            ) {
                topRange++
            }
            val selectedPosition = positionBuffer[tiedOrder[random.nextInt(0, topRange)]]
            val selected = pool[selectedPosition]
            ordered.add(works[selected])
            anchor = lastTrackProfile[selected]
            // Swap-then-remove-last takes O(1). Order doesn't matter because the pool is
            // reshuffled every round.
            java.util.Collections.swap(pool, selectedPosition, pool.size - 1)
            pool.removeAt(pool.size - 1)
        }
        return ordered
    }

    private const val SAMPLE_SIZE = 64
    private const val TOP_RANDOM_CHOICES = 3
    private const val TOP_SCORE_BAND = 0.75
}
