/*
 * Pairs a track and URL so resolve() later passes both to the controller's urlResolver.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.Track

class TrackUrlResolution(
    private val controller: PlayerController,
    private val track: Track,
    private val url: String,
) {
    suspend fun resolve(): String = controller.urlResolver(track, url)
}
