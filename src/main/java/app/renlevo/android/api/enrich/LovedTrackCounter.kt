package app.renlevo.android.api.enrich

import app.renlevo.android.model.KeyBuilder
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException

object LovedTrackCounter {

    /**
     * Counts tracks absent from plays for which isLoved returns true; an empty track list gives 0.
     */
    suspend fun countLovedTracks(
        plays: List<LastFmPlay>,
        tracks: List<Track>,
        isLoved: suspend (artist: String, title: String) -> Boolean,
    ): Int {
        // A set keeps the per-track lookup fast, and duplicate plays collapse into one key.
        val playedKeys: Set<String> = plays.map { KeyBuilder.key(it.title, it.artist) }.toSet()
        var count = 0
        for (track in tracks) {
            // The key must use the same argument order as playedKeys, or no track would ever
            // match.
            val key = KeyBuilder.key(track.title, track.artist)
            // Tracks that already appear in the plays are skipped
            if (key in playedKeys) continue
            // A null or blank artist skips the track without calling isLoved.
            val artist = track.artist ?: continue
            if (artist.isBlank()) continue
            // Individual failures count as not loved so the loop keeps going.
            val loved: Boolean = try {
                isLoved(artist, track.title)
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "ReturnCount") e: CancellationException) {
                // rethrown to preserve structured cancellation
                throw e
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException") e: Exception) {
                // swallowed: a single failure must not crash the whole count loop
                false
            }
            if (loved) count++
        }
        return count
    }
}
