/*
 * Zero-argument callback that runs onDone first, then passes the stored artist to onArtist.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Artist

internal class ArtistCallbackChain(
    private val onDone: () -> Unit,
    private val onArtist: (Artist) -> Unit,
    private val artist: Artist,
) : () -> Unit {
    override fun invoke() = runCallbacks()

    private fun runCallbacks() {
        onDone()
        onArtist(artist)
    }
}
