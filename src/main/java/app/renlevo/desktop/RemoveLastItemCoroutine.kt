/*
 * Drops the last route from the given list, then removes that route's playlist by its id.
 */
package app.renlevo.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

private suspend fun AppController.removeLastItemCoroutine(list: SnapshotStateList<LibraryRoute>, route: LibraryRoute.PlaylistD) { list.removeLastOrNull(); removePlaylist(route.playlist.id) }
