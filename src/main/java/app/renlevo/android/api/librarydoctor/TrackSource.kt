/*
 * Server lookups keyed by file name: the track, another server file name, and its current lyrics.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track

interface TrackSource {
    suspend fun findTrack(fileName: String): Track
    suspend fun findServerFileName(fileName: String): String?
    suspend fun fetchLyrics(fileName: String): Lyrics?
}
