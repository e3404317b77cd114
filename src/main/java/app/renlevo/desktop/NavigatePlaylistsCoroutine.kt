/*
 * Suspending wrapper that navigates the controller to the playlists destination.
 */
package app.renlevo.desktop

private suspend fun AppController.navigatePlaylistsCoroutine() { navigate(Destination.PLAYLISTS) }
