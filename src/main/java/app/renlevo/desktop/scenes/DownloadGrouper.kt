package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
import app.renlevo.android.model.Playlist

/**
 * Grouping and presentation helpers for the Downloads screen.
 */
internal object DownloadGrouper {
    /** The per-group download menu actions, in display order. */
    private val downloadActions: List<String> = listOf(
        "Play",
        "Shuffle",
        "Open",
        "Remove Download",
    )

    /** Disc ascending (1 when unknown), then track ascending (0 when unknown), then download time
     *  ascending (oldest first). */
    val sortComparator = compareBy<DownloadedItem>(
        { it.discNumber ?: 1 },
        { it.trackNumber ?: 0 },
        { it.downloadedAtMillis },
    )

    /** True when the group's first item carries a non-empty [DownloadedItem.albumId]. */
    fun hasAlbumInfo(list: List<DownloadedItem>): Boolean =
        list.firstOrNull()?.albumId?.isNotEmpty() == true

    /** Build an [Album] for a group of downloads. Name, artist and id come from the first item: the
     *  album name (or "Unknown Album"), the album artist falling back to the track artist, and the
     *  album id falling back to [fallbackId]. The cover is the first item's cover that is set, year and
     *  play count are the highest in the group, and the track count is the group size. */
    fun buildAlbum(fallbackId: String, list: List<DownloadedItem>): Album {
        // An empty list leaves first null, so the result is "Unknown Album" under fallbackId, with
        // no artist and a track count of 0.
        val first = list.firstOrNull()
        val nameRaw = first?.album.orEmpty()
        // An empty album-artist string counts as unset, so a blank tag falls through to the track
        // artist.
        val artist = first?.albumArtist?.takeIf { it.isNotEmpty() } ?: first?.artist.orEmpty()
        val albumId = first?.albumId?.takeIf { it.isNotEmpty() } ?: fallbackId
        val name = nameRaw.ifEmpty { "Unknown Album" }
        return Album(
            id = albumId,
            name = name,
            artist = artist.ifEmpty { null },
            artistId = first?.let { resolveArtistName(it) },
            coverArtId = list.firstNotNullOfOrNull { it.coverArtId },
            year = list.mapNotNull { it.year }.maxOrNull(),
            songCount = list.size,
            playCount = list.mapNotNull { it.playCount }.maxOrNull(),
        )
    }

    /** The artist id for [item]'s synthesized [Album]: the album artist's id when set; null when only
     *  an album-artist string was captured; otherwise the track artist's id when set. */
    private fun resolveArtistName(item: DownloadedItem): String? = when {
        // Order matters: an album-artist name without an id yields null instead of the track
        // artist's id, so the album never links to an artist other than the one it shows.
        !item.albumArtistId.isNullOrEmpty() -> item.albumArtistId
        !item.albumArtist.isNullOrEmpty() -> null
        // An empty track artist id also yields null.
        item.artistId != null -> item.artistId.takeIf { it.isNotEmpty() }
        else -> null
    }

    /** Resolve a playlist [DownloadSection] (keyed `playlist:<id>`) into a display [Playlist]. */
    fun playlistFrom(section: DownloadsSection): Playlist {
        // A key without the prefix is left unchanged, so the whole key becomes the id.
        val id = section.key.removePrefix("playlist:")
        return createPlaylist(
            id = id,
            name = section.title,
            trackCount = section.items.size,
            coverArtId = section.items.firstNotNullOfOrNull { it.coverArtId },
        )
    }

    /** Build a [Playlist] with only id/name/songCount/coverArt populated. */
    fun createPlaylist(id: String, name: String?, trackCount: Int, coverArtId: String?): Playlist =
        // Every other field keeps its default.
        Playlist(id = id, name = name ?: "Playlist", songCount = trackCount, coverArtId = coverArtId)
}
