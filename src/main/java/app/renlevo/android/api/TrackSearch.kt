package app.renlevo.android.api

import app.renlevo.android.model.AllSongsPaging
import app.renlevo.android.model.Track

/**
 * Loads one page of all songs. A given [familyId] is used directly as the upper bound;
 * otherwise the bound is probed starting from the server's scan count.
 */
suspend fun fetchTracks(
    client: SubsonicApi,
    offset: Int,
    pageSize: Int,
    queries: List<String> = emptyList(),
    familyId: Int? = null,
): List<Track>? {
    val upper =
        familyId
            ?: run {
                val totalCount =
                    (client.getScanStatus()?.count)?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
                // Each probe requests one song at that offset; a hit means the offset exists.
                ExponentialSearch.findUpperBound(totalCount) { pageIdx ->
                    fetchTrackPage(client, queries, 1, pageIdx).isNotEmpty()
                }
            }
    // Null signals no bound; a page that cannot be formed below returns an empty list instead.
    if (upper <= 0) return null

    val page = AllSongsPaging.nextPage(upper, offset, pageSize) ?: return emptyList()
    val tracks = fetchTrackPage(client, queries, page.songCount, page.songOffset)
    return AllSongsPaging.sortByDateAdded(tracks)
}

/** Loads [count] songs starting at [offset] through an empty-query search. */
private suspend fun fetchTrackPage(
    client: SubsonicApi,
    queries: List<String>,
    count: Int,
    offset: Int,
): List<Track> {
    // Artist and album counts of 0 leave songs only.
    val results =
        client.search(
            query = "",
            artistCount = 0,
            albumCount = 0,
            songCount = count,
            songOffset = offset,
            musicFolderIds = queries,
        )
    return results.tracks
}
