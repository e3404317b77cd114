/*
 * Wraps playArtist with the action runner, app state and player fixed at construction, so that any
 * (Artist) -> Unit callback can start that artist's playback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistActionRunner
import app.renlevo.desktop.player.DesktopPlayer

internal class ArtistPlayAdapter(
    private val actionRunner: ArtistActionRunner,
    private val appController: AppState,
    private val playerController: DesktopPlayer,
) : (Artist) -> Unit {
    fun playSelectedArtist(artist: Artist) {
        playArtist(actionRunner, appController, playerController, artist)
    }

    override fun invoke(artist: Artist) {
        playSelectedArtist(artist)
    }
}
