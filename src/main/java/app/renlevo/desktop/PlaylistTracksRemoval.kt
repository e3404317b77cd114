/*
 * Removes the tracks at the given indices from a playlist, then reloads the playlist's tracks into
 * the Compose state. Any outcome other than Written is reported through the notifier with a
 * warning icon and ends the call. When no API is available, the state keeps its current list.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.MutableState
import app.renlevo.android.api.WriteOutcome
import app.renlevo.android.api.PlaylistActions
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.Notifier

internal suspend fun AppController.removeTracksAndReload(route: LibraryRoute.PlaylistD, indices: List<Int>, tracksState: MutableState<List<Track>>, notifier: Notifier) {
    val outcome = removeTracksFromPlaylist(route.playlist.id, indices, tracksState.value)
    if (outcome != WriteOutcome.Written) {
        // If describeResult returns null for this outcome, no notification is shown.
        PlaylistActions.describeResult(outcome, route.playlist.name, false)?.let { notifier.show(it, Icons.Filled.Warning) }
        return
    }
    val api = currentApi()
    if (api == null) {
        tracksState.value = tracksState.value
        return
    }
    // Reload the playlist's tracks; keep the current list if the request fails.
    tracksState.value = runCatching { api.fetchPlaylistWithTracks(route.playlist.id).second }.getOrNull() ?: tracksState.value
}
