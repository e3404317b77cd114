/*
 * Searches up to 20 tracks for the given artists, giving null when the API call fails.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

private suspend fun searchTracks(query: String, api: SubsonicApi, artists: List<String>): List<Track>? =
    runCatching { api.searchTracks(query, 20, artists) }.getOrNull()
