/*
 * Fetches a playlist's tracks through the Subsonic API and returns their ids in the same order,
 * ignoring the first returned value.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

private suspend fun fetchCurrentPlaylistTrackIds(api: SubsonicApi, playlistId: String): List<String> {
    val (_, tracks) = api.fetchPlaylistWithTracks(playlistId)
    return tracks.map { it.id }
}
