/*
 * Renames a playlist by id: the repository receives the current playlist state and returns the
 * updated list to store back.
 */
package app.renlevo.desktop

private class PlaylistRefreshLambda(private val appController: AppController) :
    suspend (String, String) -> Unit {
    override suspend fun invoke(id: String, name: String) {
        val repo = appController.playlistRepository()
        // A null result leaves the current playlists untouched.
        appController.playlistsState().value = repo.renamePlaylist(appController.playlistsState().value, id, name)
            ?: return
    }
}
