package app.renlevo.android.model

import kotlin.math.abs
import kotlin.random.Random

/** Orders tracks so that each one is followed by the most alike of those left. */
object TrackSimilarity {
    /**
     * Starts at [startIndex] and walks to the nearest remaining track by tempo, genre, artist and
     * year. With [shuffle], the next track is drawn from the three nearest.
     */
    fun sequenceFrom(tracks: List<Track>, startIndex: Int, shuffle: Boolean, random: Random = Random.Default): List<Track> {
        if (startIndex !in tracks.indices) return tracks
        val left = tracks.toMutableList()
        val out = mutableListOf(left.removeAt(startIndex))
        while (left.isNotEmpty()) {
            val ranked = left.sortedBy { distance(out.last(), it) }
            val next = if (shuffle) ranked.take(3).random(random) else ranked.first()
            left.remove(next)
            out += next
        }
        return out
    }

    /** 0 for alike tracks; a differing genre or artist weighs as much as 20 BPM or ten years. */
    fun distance(a: Track, b: Track): Double {
        var d = 0.0
        if (a.bpm != null && b.bpm != null) d += abs(a.bpm - b.bpm) / 20.0
        if (!a.genre.equals(b.genre, ignoreCase = true)) d += 1.0
        if (!a.artist.equals(b.artist, ignoreCase = true)) d += 1.0
        if (a.year != null && b.year != null) d += abs(a.year - b.year) / 10.0
        return d
    }
}
