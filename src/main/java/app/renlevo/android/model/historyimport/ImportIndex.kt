/*
 * Builds lookup tables from library tracks once, then matches imported track, album and artist
 * references against them. The constructor walks songs in id order and fills three maps keyed by
 * normalized title, album name and artist name. The find methods normalize their queries the same
 * way and read only those maps. Because of the id order and putIfAbsent, the lowest-id song wins
 * whenever two songs share a key.
 */
package app.renlevo.android.model.historyimport

import app.renlevo.android.model.Track

internal class ImportIndex(songs: List<Track>) {

    private val tracksByTitle = HashMap<String, MutableList<TrackEntry>>()
    private val albumsByName  = HashMap<String, MutableList<AlbumEntry>>()
    private val artistIds     = HashMap<String, String>()

    init {
        // Sorting by id makes tie-breaking independent of the input list's order.
        for (song in songs.sortedWith(compareBy { it.id })) {
            val names = buildList {
                song.artist?.takeIf { it.isNotEmpty() }?.let { add(it) }
                song.albumArtist?.takeIf { it.isNotEmpty() }?.let { add(it) }
                song.credits.forEach { add(it.name) }
                song.albumArtists.forEach { add(it.name) }
            }

            val entry = TrackEntry(
                track     = song,
                artistNames = names,
                exactTitle  = ArtistTitleNormalizer.stripTrailingPunctuation(song.title),
                albumKey    = song.album.orEmpty().normalizeAlbum(),
            )
            // The bucket key drops the edit suffix, but exactTitle keeps it, so findTrack can
            // still prefer a literal title match within the bucket.
            tracksByTitle.getOrPut(song.title.normalizeKey()) { mutableListOf() }.add(entry)

            val albumId   = song.albumId
            val albumName = song.album
            if (albumId != null && !albumName.isNullOrEmpty()) {
                val bucket = albumsByName.getOrPut(albumName.normalizeAlbum()) { mutableListOf() }
                // Keeps one entry per album id under each normalized name.
                if (bucket.any { it.id == albumId }.not()) {
                    bucket.add(AlbumEntry(names, albumId))
                }
            }

            (song.credits + song.albumArtists).forEach { credit ->
                val id = credit.id ?: return@forEach
                artistIds.putIfAbsent(ArtistTitleNormalizer.normalize(credit.name), id)
            }
            val artistId   = song.artistId
            val artistName = song.artist
            if (artistId != null && artistName != null) {
                artistIds.putIfAbsent(ArtistTitleNormalizer.normalize(artistName), artistId)
            }
        }
    }

    fun findTrack(ref: ImportedTrackRef): Track? {
        val candidates = tracksByTitle[ref.title.normalizeKey()] ?: return null
        val wantedExactTitle = ArtistTitleNormalizer.stripTrailingPunctuation(ref.title)
        val wantedAlbum = ref.album?.normalizeAlbum()

        // Among tracks by a matching artist, an exact title weighs more than a matching album.
        var best: TrackEntry? = null
        var bestScore = -1
        // Starting bestScore at -1 lets a score-0 candidate win if its artist matches. For
        // example, exact title only scores 2 and beats album only at 1. The strict > keeps the
        // earlier, lower-id candidate on ties.
        for (candidate in candidates) {
            if (!containsArtist(candidate.artistNames, ref.artist)) continue
            var score = 0
            if (candidate.exactTitle == wantedExactTitle) score += 2
            if (wantedAlbum.isNullOrEmpty().not() && wantedAlbum == candidate.albumKey) score += 1
            if (score > bestScore) { bestScore = score; best = candidate }
        }
        return best?.track
    }

    fun findAlbumId(ref: ImportedAlbumRef): String? {
        val bucket = albumsByName[ref.album.normalizeAlbum()] ?: return null
        // With no artist given, an id is returned only when exactly one album has that name.
        if (ref.artist.isEmpty()) return bucket.singleOrNull()?.id
        return bucket.firstOrNull { containsArtist(it.artists, ref.artist) }?.id
    }

    fun findArtistId(name: String): String? =
        artistIds[ArtistTitleNormalizer.normalize(name)]

    private class TrackEntry(
        val track: Track,
        val artistNames: List<String>,
        val exactTitle: String,
        val albumKey: String,
    )

    private class AlbumEntry(val artists: List<String>, val id: String)

    companion object {
        fun String.normalizeKey(): String =
            ArtistTitleNormalizer.stripTrailingPunctuation(ArtistTitleNormalizer.stripEditSuffix(this))
        /**
         * Album names use the same normalization as titles.
         */
        fun String.normalizeAlbum(): String = normalizeKey()

        private fun containsArtist(names: List<String>, queried: String): Boolean {
            // An empty query never matches, so findTrack and findAlbumId return null for a blank
            // artist.
            if (queried.isEmpty()) return false
            return names.any { ArtistTitleNormalizer.namesMatch(it, queried) }
        }
    }
}
