/*
 * Suspends while the SubsonicApi fetches playlist details for the given key; any thrown error
 * reaches the caller.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

class PlaylistDetailsFetcher(
    private val api: SubsonicApi
) {
    suspend fun fetchEntry(savedKey: String): SubsonicApi.PlaylistRead = api.fetchPlaylistDetails(savedKey)
}
