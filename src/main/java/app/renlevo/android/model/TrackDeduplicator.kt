/*
 * Replaces tracks with better copies of the same song found through a caller-supplied search. The
 * leading tracks, up to the limit, are looked up by title concurrently. Candidates must match the
 * normalized title and artist, and the best one per track is chosen by quality class, then
 * bitrate. Results are kept in a process-wide map keyed by source, and then merged into the list
 * without introducing an id already present or already chosen.
 */
package app.renlevo.android.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object TrackDeduplicator {
    private const val MAX_LOOKUPS = 10

    suspend fun resolveTracks(
        tracks: List<Track>,
        sourceId: String,
        sourceName: String,
        fetcher: suspend (String) -> List<Track>,
    ): List<Track> {
        val sourceTracks = tracks.take(MAX_LOOKUPS)
        if (sourceTracks.isEmpty()) return tracks

        val cacheKey = cacheKey(sourceId, sourceName)
        val cachedEntries = TrackCache.getTracks(cacheKey)
        // Tracks that already have a cached entry for this source skip the fetch. That entry may
        // map a track to itself when no better candidate was found earlier.
        val tracksToFetch = sourceTracks.filterNot { cachedEntries.containsKey(it.id) }

        val fetchedEntries = coroutineScope {
            tracksToFetch.map { track ->
                async {
                    // A failed lookup leaves the track without an entry; cancellation still propagates.
                    val candidates = try {
                        fetcher(track.title)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    // A successful fetch always yields an entry, possibly the track itself, so the
                    // track is cached and not fetched again. Failed lookups become null and are
                    // dropped by filterNotNull.
                    candidates?.let { fetched ->
                        track.id to pickBestTrack(track, fetched.filter { isSameTrack(it, track) })
                    }
                }
            }.awaitAll()
        }.filterNotNull().toMap()

        TrackCache.putTracks(cacheKey, fetchedEntries)
        // Fresh results override cached ones for the same id, because the right-hand map wins in
        // the + operator.
        return dedupeTracks(cachedEntries + fetchedEntries, tracks)
    }

    /** Lowercases the text and collapses whitespace runs into single spaces, dropping leading and trailing ones. */
    fun normalizeText(value: String?): String {
        val raw = value.orEmpty().lowercase()
        return buildString {
            var pendingSpace = false
            raw.forEach { char ->
                if (char.isWhitespace()) {
                    pendingSpace = true
                } else {
                    // The isNotEmpty check drops leading whitespace, and trailing whitespace is
                    // never emitted because nothing follows it. For example, "  Foo \t Bar "
                    // becomes "foo bar".
                    if (pendingSpace && isNotEmpty()) append(' ')
                    pendingSpace = false
                    append(char)
                }
            }
        }
    }

    fun isSameTrack(candidate: Track, source: Track): Boolean {
        val sourceTitle = normalizeText(source.title)
        val sourceArtist = normalizeText(source.artist)
        // Tracks lacking a title or artist never match, so they are never replaced.
        if (sourceTitle.isEmpty() || sourceArtist.isEmpty()) return false
        if (normalizeText(candidate.title) != sourceTitle || normalizeText(candidate.artist) != sourceArtist) return false

        // Artist ids are compared only when both sides have one; a missing id on either side
        // accepts the text match.
        val sourceArtistId = candidate.artistId
        val currentArtistId = source.artistId
        if (sourceArtistId.isNullOrEmpty() || currentArtistId.isNullOrEmpty()) return true
        return sourceArtistId == currentArtistId
    }

    fun isBetterQuality(candidate: Track, current: Track): Boolean {
        val candidateQuality = AudioClassifier.classify(candidate).isHighQuality
        val currentQuality = AudioClassifier.classify(current).isHighQuality
        // Quality class decides first: a high-quality candidate beats a current track that is not
        // high quality, regardless of bitrate.
        if (candidateQuality != currentQuality) return candidateQuality

        val candidateBitrate = candidate.bitRate ?: 0
        val currentBitrate = current.bitRate ?: 0
        // A missing bitrate counts as 0. A tie on both counts returns false, so the current track
        // stays.
        if (candidateBitrate != currentBitrate) return candidateBitrate > currentBitrate

        return false
    }

    fun pickBestTrack(source: Track, candidates: List<Track>): Track {
        var best = source
        candidates.forEach { candidate ->
            if (candidate.id != source.id && isBetterQuality(candidate, best)) {
                best = candidate
            }
        }
        return best
    }

    fun dedupeTracks(replacements: Map<String, Track>, tracks: List<Track>): List<Track> {
        val sourceIds = tracks.mapTo(HashSet()) { it.id }
        val seenIds = HashSet<String>()
        return tracks.map { track ->
            val replacement = replacements[track.id]
            // A replacement is taken only if its id differs, is absent from the input and was not
            // chosen for an earlier track. For example, when two tracks both resolve to X, the
            // first gets X and the second stays itself.
            val chosen = if (
                replacement != null &&
                replacement.id != track.id &&
                !sourceIds.contains(replacement.id) &&
                !seenIds.contains(replacement.id)
            ) replacement else track
            seenIds.add(chosen.id)
            chosen
        }
    }

    fun cacheKey(sourceId: String, sourceName: String): String {
        // The U+001F unit separator keeps the name and the normalized id from running together;
        // only the id is normalized.
        return "$sourceName\u001f${normalizeText(sourceId)}"
    }

    /**
     * The same set of ids in any order or with repeats gives the same string.
     */
    fun joinSortedIds(ids: Iterable<String>): String =
        ids.distinct().sorted().joinToString(",")

    private object TrackCache {
        private val entries = mutableMapOf<String, Map<String, Track>>()

        @Synchronized
        fun getTracks(key: String): Map<String, Track> {
            return entries[key].orEmpty()
        }

        @Synchronized
        fun putTracks(key: String, replacements: Map<String, Track>) {
            if (replacements.isEmpty()) return
            // Merges into the existing map for the key instead of replacing it, so earlier entries
            // survive and new values win on the same id.
            entries[key] = (entries[key].orEmpty() + replacements)
        }
    }
}
