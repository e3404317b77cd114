/*
 * Returns a suspend block that queues the given tracks for download when run.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal fun enqueueDownloadsAction(vm: DesktopViewModel, tracks: List<Track>): suspend CoroutineScope.() -> Unit = {
    vm.downloads().enqueue(tracks)
}
