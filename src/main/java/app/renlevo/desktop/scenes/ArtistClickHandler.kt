/*
 * Binds one fixed Artist to a callback as a no-argument function; each call passes that artist.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Artist

internal class ArtistClickHandler(private val onClick: (Artist?) -> Unit, private val artist: Artist) : () -> Unit {
    override fun invoke() {
        dispatch()
    }

    fun dispatch() {
        onClick(artist)
    }
}
