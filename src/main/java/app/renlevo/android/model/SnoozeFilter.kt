/*
 * Answers whether tracks, albums or artists are currently snoozed, using per-id expiry times that
 * load rebuilds from a list of entries. Every query reads the clock at call time, so an entry
 * lapses once its untilMs is no longer greater than now, without a reload. Track and album checks
 * try the item's own id, then its artistId, then any credited artist id.
 */
package app.renlevo.android.model

import kotlin.jvm.Volatile

/**
 * Client-side filter for snoozed (temporarily excluded) content.
 */
class SnoozeFilter(
    entries: List<SnoozeEntry> = emptyList(),
    private val clock: () -> Long = ::currentTimeMillis,
) {
    /**
     * Maps a snoozed id to its latest expiry in epoch milliseconds; load assigns a new map instead
     * of changing this one.
     */
    @Volatile private var trackUntil: Map<String, Long> = emptyMap()
    @Volatile private var artistUntil: Map<String, Long> = emptyMap()

    init {
        load(entries)
    }

    fun load(newEntries: List<SnoozeEntry>) {
        val t = HashMap<String, Long>()
        val a = HashMap<String, Long>()
        for (e in newEntries) {
            // Duplicate ids keep the largest untilMs, so entries ending at 100 and 500 give 500;
            // scopes other than TRACK and ARTIST are ignored.
            when (e.scope) {
                "TRACK" -> t[e.value] = maxOf(t[e.value] ?: Long.MIN_VALUE, e.untilMs)
                "ARTIST" -> a[e.value] = maxOf(a[e.value] ?: Long.MIN_VALUE, e.untilMs)
            }
        }
        trackUntil = t
        artistUntil = a
    }

    fun isAnySnoozed(): Boolean {
        val now = clock()
        return trackUntil.values.any { it > now } || artistUntil.values.any { it > now }
    }

    fun isTrackSnoozed(track: Track): Boolean {
        val now = clock()
        trackUntil[track.id]?.let { if (it > now) return true }
        val a = artistUntil
        if (a.isEmpty()) return false
        track.artistId?.let { a[it]?.let { u -> if (u > now) return true } }
        return track.credits.any { c -> c.id?.let { a[it]?.let { u -> u > now } ?: false } ?: false }
    }

    fun isAlbumSnoozed(album: Album): Boolean {
        val a = artistUntil
        if (a.isEmpty()) return false
        val now = clock()
        album.artistId?.let { a[it]?.let { u -> if (u > now) return true } }
        return album.credits.any { c -> c.id?.let { a[it]?.let { u -> u > now } ?: false } ?: false }
    }

    fun isArtistSnoozed(artistId: String): Boolean {
        val until = artistUntil[artistId] ?: return false
        return until > clock()
    }

    fun filterSnoozed(tracks: List<Track>, excludeId: String? = null): List<Track> {
        // When nothing is active, the early return hands back the same list; a track whose id
        // equals excludeId is kept even if snoozed.
        if (!isAnySnoozed()) return tracks
        return tracks.filter { it.id == excludeId || !isTrackSnoozed(it) }
    }

    fun filterSnoozedAlbums(albums: List<Album>): List<Album> {
        if (!isAnySnoozed()) return albums
        return albums.filter { !isAlbumSnoozed(it) }
    }

    private companion object {
        fun currentTimeMillis(): Long = System.currentTimeMillis()
    }
}
