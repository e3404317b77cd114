package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmScrobble
import app.renlevo.desktop.data.RecordedPlay

import java.util.Locale

/** Merges scrobbles with local plays; a scrobble wins over a local play with the same key. Newest first. */
class RecordedPlayMergeLambda {
    suspend fun mergePlays(
        desktop: List<RecordedPlay>,
        jsap: List<LastFmScrobble>
    ): List<RecordedPlay> {
        // With no scrobbles the local list is returned as given, not re-sorted.
        if (jsap.isEmpty()) return desktop
        val byKey = linkedMapOf<String, RecordedPlay>()
        // Scrobbles go in first, so putIfAbsent below keeps them over matching local plays.
        jsap.forEach { played ->
            byKey.put(jsapLifeKey(played.title, played.artist, played.playedAtMs), RecordedPlay(played.playedAtMs, played.title, played.artist, played.album))
        }
        desktop.forEach { played ->
            byKey.putIfAbsent(jsapLifeKey(played.title, played.artist, played.playedAtMs), played)
        }
        return byKey.values.sortedWith(PlayedAtComparator())
    }

    /** Key of the trimmed, lower-cased title and artist and the minute of play. */
    private fun jsapLifeKey(title: String, artist: String?, playedAtMs: Long): String {
        // Plays in the same minute collide: 0 ms and 59_999 ms both give minute 0.
        val min = playedAtMs / 60_000L
        return listOf(
            title.trim().lowercase(Locale.ROOT),
            artist?.trim()?.lowercase(Locale.ROOT) ?: "",
            min
        ).joinToString("\u0000")
    }
}
