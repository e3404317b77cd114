/*
 * Turns downloaded records into album and playlist cards and maps shared home-shelf selections and
 * play history onto those cards. groupByAlbum produces the album cards. resolveSelection looks
 * those cards up by id, and recentAlbumIds can resolve plays to their ids by title.
 * groupByPlaylist builds a reverse index with indexByTrackId, then orders each playlist's
 * downloaded records. Both card lists end up sorted by lowercase title and then by id.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.KeywordSorter
import app.renlevo.android.model.PlaylistIndex
import app.renlevo.android.model.offline.HomeTile
import app.renlevo.android.model.offline.OfflineHomeShelves
import app.renlevo.desktop.data.DownloadRecord
import app.renlevo.desktop.data.RecordedPlay

/**
 * Builds the desktop offline library groupings from downloaded records.
 */
object OfflineHomeGrouper {

    /**
     * Converts downloaded records into album cards.
     */
    fun groupByAlbum(
        records: List<DownloadRecord>,
        fallbackTitle: String = "Unknown Album",
    ): List<OfflineHomeGroup> =
        records
            .groupBy { it.albumId?.takeIf(String::isNotBlank) ?: "name:${it.album.orEmpty()}" }
            .map { (key, tracks) ->
                val ordered = tracks.sortedBy { it.downloadedAtMs }
                // Each group from groupBy has at least one record, so the earliest download
                // supplies the title and artist. A record with a null albumId and album "X" gets
                // the key "name:X" and a null albumId on the card.
                val first = ordered.firstOrNull()
                OfflineHomeGroup(
                    id = key,
                    title = first?.album?.takeIf(String::isNotBlank) ?: fallbackTitle,
                    subtitle = first?.artist.orEmpty(),
                    coverArtId = ordered.firstNotNullOfOrNull { it.coverArtId },
                    trackIds = ordered.map { it.trackId },
                    albumId = key.takeUnless { it.startsWith("name:") },
                )
            }
            .sortedWith(compareBy<OfflineHomeGroup>({ it.title.lowercase() }, { it.id }))

    /**
     * Resolves recently played album IDs, newest first.
     */
    fun recentAlbumIds(
        plays: List<RecordedPlay>,
        groups: List<OfflineHomeGroup>,
        limit: Int = 60,
    ): List<String> {
        // Title lookup is used only when a play has no albumId. singleOrNull skips ambiguous
        // titles, so two cards both titled "Live" resolve to nothing. A title match can yield a
        // "name:"-prefixed id.
        val groupsByTitle = groups.groupBy { it.title.lowercase() }
        // The last entries of plays come out first. distinct runs before take, so the limit counts
        // unique ids: plays A, B, A give A, B.
        return plays.asReversed()
            .asSequence()
            .mapNotNull { play ->
                play.albumId?.takeIf(String::isNotBlank)
                    ?: play.album?.let { title -> groupsByTitle[title.lowercase()]?.singleOrNull()?.id }
            }
            .distinct()
            .take(limit)
            .toList()
    }

    /**
     * Projects the shared shelf selection onto context-owned groups.
     */
    fun resolveSelection(
        shelves: OfflineHomeShelves,
        groups: List<OfflineHomeGroup>,
    ): OfflineSavedShelves {
        // If ids repeat, the last group with that id wins. Ids from groupByAlbum are already
        // unique.
        val groupsById = groups.associateBy(OfflineHomeGroup::id)
        // Keys with no matching card are dropped silently. A song tile always yields its own
        // single-track card built from the tile's track.
        return OfflineSavedShelves(
            recentlyAdded = shelves.recentlyAdded.mapNotNull(groupsById::get),
            favourites = shelves.favourites.mapNotNull { tile ->
                when (tile) {
                    is HomeTile.AlbumTile -> groupsById[tile.key]
                    is HomeTile.SongTile -> OfflineHomeGroup(
                        id = tile.key,
                        title = tile.track.title,
                        subtitle = tile.track.artist.orEmpty(),
                        coverArtId = tile.track.coverArtId,
                        trackIds = listOf(tile.track.id),
                        isSong = true,
                    )
                }
            },
            recentlyPlayed = shelves.recentlyPlayed.mapNotNull(groupsById::get),
        )
    }

    /**
     * Builds a reverse index from every ID variant of a playlist track to saved playlist keys.
     */
    fun indexByTrackId(
        records: List<DownloadRecord>,
        playlists: Map<String, List<String>>,
    ): PlaylistIndex<DownloadRecord> {
        val byTrackId = HashMap<String, MutableList<String>>()
        for ((playlistKey, trackIds) in playlists) {
            for (trackId in IdNormalizer.allVariants(trackIds)) {
                // Every id variant returned for a playlist's tracks maps back to that playlist's
                // key.
                byTrackId.getOrPut(trackId, ::ArrayList).add(playlistKey)
            }
        }
        // Records are matched by their raw trackId against the variant keys. A record with no
        // match belongs to no playlist.
        return PlaylistIndex(records) { record -> byTrackId[record.trackId].orEmpty() }
    }

    /**
     * Converts downloaded records to saved-playlist cards using shared playlist ordering.
     */
    fun groupByPlaylist(
        records: List<DownloadRecord>,
        playlists: Map<String, List<String>>,
        playlistNames: Map<String, String>,
        fallbackTitle: String = "Playlist",
    ): List<OfflineHomeGroup> {
        // With no downloads, no index is built.
        if (records.isEmpty()) return emptyList()
        val index = indexByTrackId(records, playlists)
        return playlists.keys.mapNotNull { playlistKey ->
            val downloaded = index.rowsFor(playlistKey)
            // Playlists with none of their tracks downloaded get no card.
            if (downloaded.isEmpty()) return@mapNotNull null
            val orderedIds = playlists[playlistKey].orEmpty()
            // PlaylistTrackOrder, which orders by download time, is passed alongside the
            // playlist's own id list.
            val ordered = KeywordSorter.sortByKeywords(
                downloaded,
                DownloadRecord::trackId,
                orderedIds,
                PlaylistTrackOrder(),
                true,
            )
            // The subtitle counts ordered records: 1 gives "1 track" and 3 gives "3 tracks".
            OfflineHomeGroup(
                id = "playlist:$playlistKey",
                title = playlistNames[playlistKey] ?: fallbackTitle,
                subtitle = if (ordered.size == 1) "1 track" else "${ordered.size} tracks",
                coverArtId = ordered.firstNotNullOfOrNull(DownloadRecord::coverArtId),
                trackIds = ordered.map(DownloadRecord::trackId),
                playlistId = playlistKey,
            )
        }.sortedWith(compareBy<OfflineHomeGroup>({ it.title.lowercase() }, { it.id }))
    }

    /**
     * Earlier downloadedAtMs sorts first.
     */
    private class PlaylistTrackOrder : Comparator<DownloadRecord> {
        override fun compare(left: DownloadRecord, right: DownloadRecord): Int =
            left.downloadedAtMs.compareTo(right.downloadedAtMs)
    }
}
