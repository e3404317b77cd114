/*
 * Suspend action that sends one album to the selected Rockbox device by fetching its songs and
 * queuing a send job.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.desktop.scenes.fromSettings
import app.renlevo.desktop.rockbox.RockboxDeviceMonitor
import app.renlevo.desktop.rockbox.RockboxQueue
import app.renlevo.desktop.rockbox.RockboxSendJob
import kotlinx.coroutines.CoroutineScope

internal class RockboxAlbumSend(
    private val deviceMonitor: RockboxDeviceMonitor,
    private val appController: AppController,
    private val rockboxQueue: RockboxQueue,
    private val album: Album,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no selected device or no API, the action returns without fetching or queuing
        // anything.
        val device = deviceMonitor.selectedState.value ?: return
        val api = appController.subsonicApi() ?: return
        // Any failure while fetching the album counts as an empty list, so nothing is queued; the
        // songs come from the second element of the returned pair.
        val tracks = runCatching { api.getAlbumWithSongs(album.id).second }.getOrElse { emptyList() }
        if (tracks.isNotEmpty()) {
            // The playlist takes the album's name, and send options are built from the settings as
            // they stand now.
            rockboxQueue.enqueue(
                RockboxSendJob(tracks, playlistName = album.name),
                api,
                device,
                appController.settingsStore().state.value.fromSettings(),
            )
        }
    }
}
