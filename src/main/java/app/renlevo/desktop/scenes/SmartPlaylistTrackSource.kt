/*
 * Returns tracks in pages through a suspending offset-and-limit call; being a fun interface, a
 * lambda can implement it.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

fun interface SmartPlaylistTrackSource {
    suspend fun getTracks(offset: Int, limit: Int): List<Track>
}
