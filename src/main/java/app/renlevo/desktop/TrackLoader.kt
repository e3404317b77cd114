/*
 * Returns only the track list from getAlbumWithSongs for the lookup key and drops the first
 * element.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

class TrackLoader(private val api: SubsonicApi) {
    suspend fun load(lookupKey: String): List<Track> {
        val (_, tracks) = api.getAlbumWithSongs(lookupKey)
        return tracks
    }
}
