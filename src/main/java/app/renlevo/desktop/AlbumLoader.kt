package app.renlevo.desktop

import app.renlevo.android.model.Album

private class AlbumLoader(
    private val controller: AppController,
    private val onLoaded: (Album) -> Unit,
    private val albumId: String,
) {
    suspend fun run() {
                    val service = controller.subsonicApi() ?: return
                    // Request failures and a null album are both swallowed, and onLoaded is then
                    // not called.
                    runCatching { service.getAlbumWithSongs(albumId) }.getOrNull()?.first
                        ?.let(onLoaded)
                }
}
