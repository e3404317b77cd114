/*
 * Binds an album to a one-argument callback, exposing it as a no-argument action.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

internal class AlbumClickAction2(private val callback: Function1<Album, Unit>, private val album: Album) : Function0<Unit> {

    override fun invoke() {
        callback.invoke(this.album)
    }
}
