/*
 * Bound to one mix, calling it forwards that playlist's id to onSelect.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.MixPlaylist

internal class ArtistIdTapHandler(
    private val onSelect: (String) -> Unit,
    private val mix: MixPlaylist,
) : () -> Unit {
    override fun invoke() = onSelect(mix.playlist.id)
}
