package app.renlevo.desktop.scenes

import app.renlevo.android.api.MixPlaylist

private class ArtistIdClickHandler(
    private val onSelect: (String) -> Unit,
    private val mix: MixPlaylist,
) : () -> Unit {
    /**
     * Passes the mix's playlist id, not an artist id, to onSelect.
     */
    override fun invoke() = onSelect(mix.playlist.id)
}
