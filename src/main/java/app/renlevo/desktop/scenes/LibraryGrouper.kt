package app.renlevo.desktop.scenes

import app.renlevo.android.model.TrackGrouping
import app.renlevo.android.model.KeywordSorter

/**
 * Pure logic for grouping and ordering the downloaded library into browse sections.
 *
 * Everything here is a pure function of the downloaded list, the active filter, and the
 * offline playlist-track map.
 */
internal object LibraryGrouper {

    /**
     * Resolve the tracks shown for the currently expanded [collectionKey], sorted according
     * to [type]'s ordering (the download sort for albums, album name for artists, the
     * playlist's stored order for playlists).
     */
    fun tracksFor(
        downloads: List<DownloadedItem>,
        type: CollectionType,
        collectionKey: String,
        playlistTrackIds: Map<String, List<String>>,
    ): List<DownloadedItem> {
        return when (type) {
            CollectionType.ALBUM -> downloads
                .filter { albumGroupKey(it) == collectionKey }
                .sortedWith(DownloadGrouper.sortComparator)

            // sortedWith is stable, so tracks sharing an album name keep their incoming order.
            CollectionType.ARTIST -> downloads
                .filter { artistGroupKey(it) == collectionKey }
                .sortedWith(compareBy { album -> album.album.orEmpty().lowercase() })

            CollectionType.PLAYLIST -> {
                // Keys carry a "playlist:" prefix but playlistIds holds bare ids, so the prefix is
                // stripped for the filter; orderPlaylistTracks strips it again itself.
                val playlistId = collectionKey.removePrefix("playlist:")
                orderPlaylistTracks(
                    downloads.filter { it.playlistIds.contains(playlistId) },
                    collectionKey,
                    playlistTrackIds,
                )
            }
        }
    }

    /** Order a playlist's tracks by the stored track ids of the playlist behind [collectionKey]. */
    fun orderPlaylistTracks(
        items: List<DownloadedItem>,
        collectionKey: String,
        playlistTrackIds: Map<String, List<String>>,
    ): List<DownloadedItem> =
        KeywordSorter.sortByKeywords(
            items,
            { it.itemId },
            playlistTrackIds[collectionKey.removePrefix("playlist:")],
            compareBy<DownloadedItem> { it.downloadedAtMillis },
            true,
        )

    /** Build the visible library sections for the active [filter] and playlist-track map. */
    fun groupTracks(
        downloads: List<DownloadedItem>,
        filter: LibraryFilter,
        playlistTrackIds: Map<String, List<String>>,
    ): List<DownloadsSection> {
        return when (filter) {
            // One untitled section holding every download, newest first.
            LibraryFilter.ALL -> listOf(
                DownloadsSection(
                    key = "all",
                    title = null,
                    items = sortByRecentlyAdded(downloads),
                ),
            )

            LibraryFilter.BY_ALBUM -> groupTracks(
                downloads = downloads,
                keysOf = { listOf(albumGroupKey(it)) },
                itemTitle = { it.album
                    ?.takeIf { value -> value.isNotBlank() }
                    ?: "Unknown Album"
                },
                sectionItems = { _, items -> items.sortedWith(DownloadGrouper.sortComparator) },
                target = { _, item -> DownloadsSectionTarget(DownloadsSectionTarget.Kind.ALBUM, albumGroupKey(item)) },
            )

            // sectionTitle takes precedence over itemTitle, so the title comes from
            // commonArtistName across all tracks, not just the first.
            LibraryFilter.BY_ARTIST -> groupTracks(
                downloads = downloads,
                keysOf = { listOf(artistGroupKey(it)) },
                itemTitle = { it.artist
                    ?.takeIf { value -> value.isNotBlank() }
                    ?: "Unknown Artist"
                },
                sectionItems = { _, items -> items.sortedBy { it.album.orEmpty().lowercase() } },
                isPlaylist = false,
                sectionTitle = { commonArtistName(it) },
                target = { _, item -> DownloadsSectionTarget(DownloadsSectionTarget.Kind.ARTIST, artistGroupKey(item)) },
            )

            // A track in several playlists lands in several sections; one with no playlist ids
            // appears in none.
            LibraryFilter.BY_PLAYLIST -> groupTracks(
                downloads = downloads,
                keysOf = { it.playlistIds.map { id -> "playlist:$id" } },
                itemTitle = { null },
                sectionItems = { key, items -> orderPlaylistTracks(items, key, playlistTrackIds) },
                isPlaylist = true,
                target = { key, _ -> DownloadsSectionTarget(DownloadsSectionTarget.Kind.PLAYLIST, key) },
            )
        }
    }

    private fun groupTracks(
        downloads: List<DownloadedItem>,
        keysOf: (DownloadedItem) -> List<String>,
        itemTitle: (DownloadedItem) -> String?,
        sectionItems: (String, List<DownloadedItem>) -> List<DownloadedItem>,
        isPlaylist: Boolean = false,
        sectionTitle: ((List<DownloadedItem>) -> String)? = null,
        target: (String, DownloadedItem) -> DownloadsSectionTarget? = { _, _ -> null },
    ): List<DownloadsSection> {
        // linkedMapOf keeps groups in first-seen order before the final sort by lowercased title,
        // with key as the tiebreak so equal titles order deterministically.
        return downloads
            .fold(linkedMapOf<String, MutableList<DownloadedItem>>()) { acc, item ->
                keysOf(item).forEach { key ->
                    acc.getOrPut(key) { mutableListOf() }.add(item)
                }
                acc
            }
            .map { (key, items) ->
                // Playlist titles come from the tracks' own playlist-name map; other groups
                // use the group-level title if given, else the first track's title.
                val title = if (isPlaylist) {
                    val playlistId = key.removePrefix("playlist:")
                    // The first track carrying a name for this playlist wins; "Playlist" is used
                    // when none does.
                    items.firstNotNullOfOrNull { it.playlistNames[playlistId] } ?: "Playlist"
                } else if (sectionTitle != null) {
                    sectionTitle(items)
                } else {
                    // Each group is created with the item that opened it, so first() cannot hit an
                    // empty list.
                    itemTitle(items.first()) ?: "Unknown"
                }
                // target sees only the first track; within a group all tracks share the grouping
                // key.
                DownloadsSection(
                    key = key,
                    title = title,
                    items = sectionItems(key, items),
                    opensTo = target(key, items.first()),
                )
            }
            .sortedWith(compareBy<DownloadsSection>({ (it.title ?: "").lowercase() }, { it.key }))
    }

    /**
     * Newest first, by download time.
     */
    fun sortByRecentlyAdded(items: List<DownloadedItem>): List<DownloadedItem> =
        items.sortedByDescending { it.downloadedAtMillis }

    /** Stable per-album key (prefers album_id, falls back to lowercased name). */
    fun albumGroupKey(item: DownloadedItem): String {
        val albumId = item.albumId?.takeIf { value -> value.isNotBlank() }
        // A blank albumId counts as absent. Album "Blue" without an id gives "albumName:blue". The
        // distinct prefixes keep id keys and name keys from colliding.
        return if (albumId != null) "albumId:$albumId" else "albumName:${item.album.orEmpty().lowercase()}"
    }

    /** Stable per-artist key. */
    fun artistGroupKey(item: DownloadedItem): String =
        TrackGrouping.groupKey(
            item.albumArtistId,
            item.albumArtist,
            item.artistId,
            item.artist,
        )

    /** The artist label shown for a group of tracks that share [artistGroupKey]. */
    fun commonArtistName(tracks: List<DownloadedItem>): String =
        TrackGrouping.firstNonBlank(
            tracks.map { it.albumArtist },
            tracks.map { it.artist },
        ) ?: "Unknown Artist"
}
