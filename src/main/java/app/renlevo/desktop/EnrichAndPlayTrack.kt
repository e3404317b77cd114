/*
 * Searches the server for a scrobbled track by artist and title, limited to the selected music
 * folders, and queues the first result whose title matches.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmScrobble
import app.renlevo.desktop.player.PlayerController
import kotlinx.coroutines.CoroutineScope

suspend fun enrichAndPlayTrack(
    scope: CoroutineScope,
    viewModel: DesktopViewModel,
    scrobble: LastFmScrobble,
    player: PlayerController,
) {
    val api = viewModel.apiClient() ?: return
    // A null or blank artist is dropped, so artist null and title "Hello" give the query "Hello".
    val searchQuery = listOfNotNull(
        scrobble.artist?.takeIf { it.isNotBlank() },
        scrobble.title,
    ).joinToString(" ")
    val results = scope.runCatching {
        val ids = viewModel.selectionState().value.sortedSelectedIds()
        api.search(searchQuery, musicFolderIds = ids)
    }.getOrNull()
    // Titles are compared ignoring case; a failed search or no match leaves the player untouched.
    val match = results?.tracks?.firstOrNull { it.title.equals(scrobble.title, ignoreCase = true) }
    if (match != null) {
        player.loadQueue(listOf(match))
    }
}
