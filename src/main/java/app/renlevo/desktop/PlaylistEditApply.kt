package app.renlevo.desktop

/**
 * The three edit values pass to renamePlaylist unchanged, in order.
 */
private suspend fun AppController.applyPlaylistEdit(route: LibraryRoute.PlaylistD, value2: String, value3: String, flag: Boolean?) { updatePlaylist(route.playlist.id, value2, value3, flag) }
