package app.renlevo.desktop.scenes

import kotlin.collections.HashMap

/**
 * Tags each item with the playlists it appears in.
 */
object TrackEnricher {
    /**
     * [trackPlaylists] maps a playlist id to the ids of the tracks in that playlist.
     * [playlistNames] maps a playlist id to its display name.
     */
    fun enrich(
        items: List<DownloadedItem>,
        trackPlaylists: Map<String, List<String>>,
        playlistNames: Map<String, String>,
    ): List<DownloadedItem> {
        // An empty input or an empty playlist map returns the same list instance, with no items
        // copied.
        if (items.isEmpty() || trackPlaylists.isEmpty()) return items

        val playlistsByTrackId: MutableMap<String, MutableList<String>> = HashMap()
        for ((playlistId, trackIds) in trackPlaylists) {
            for (trackId in trackIds) {
                // Inverts the map so each track id lists its playlist ids in iteration order; a
                // track listed twice in one playlist gets that id twice.
                playlistsByTrackId.getOrPut(trackId, ::mutableListOf).add(playlistId)
            }
        }

        return items.map { item ->
            val memberIds = playlistsByTrackId[item.itemId].orEmpty()
            // Items in no playlist come back unchanged, keeping any playlist fields they already
            // had.
            if (memberIds.isEmpty()) {
                item
            } else {
                // Playlists without a known name are left out of the name map.
                val pairs = memberIds.mapNotNull { playlistId ->
                    playlistNames[playlistId]?.let { name -> playlistId to name }
                }
                // playlistIds keeps unnamed playlists too, so it can hold more entries than
                // playlistNames.
                item.copy(playlistIds = memberIds, playlistNames = pairs.toMap())
            }
        }
    }
}
