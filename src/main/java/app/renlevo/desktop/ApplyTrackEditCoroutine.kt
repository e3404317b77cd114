package app.renlevo.desktop

/**
 * The three edit values pass to renamePlaylist unchanged, in order.
 */
private suspend fun AppController.applyTrackEditCoroutine(route: LibraryRoute.PlaylistRoute, value2: String, value3: String, flag: Boolean?) { renamePlaylist(route.playlist.id, value2, value3, flag) }
