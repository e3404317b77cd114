/*
 * Turns one browse selection into a RockboxSendJob by fetching its tracks through the controller's
 * api, then either queues that job on the sender or shows a notice. runSuspending first reads the
 * selected device, the api and a settings snapshot, and only then resolves the target. Each
 * network fetch is wrapped so that a failure counts as no data rather than an error. Albums and
 * artists send every song found, playlists go to fetchRockboxPlaylist, and explicit track ids send
 * whichever tracks loaded.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import app.renlevo.android.model.Track
import app.renlevo.desktop.rockbox.RockboxDeviceMonitor
import app.renlevo.desktop.rockbox.RockboxSendJob
import app.renlevo.desktop.rockbox.RockboxSender
import app.renlevo.desktop.scenes.Notifier
import app.renlevo.desktop.scenes.fromSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves a [BrowseTarget] into a Rockbox send job (albums and artists expand
 * to their songs) and hands it to the [RockboxSender].
 */
internal class PlaybackJobBuilder(
    private val monitor: RockboxDeviceMonitor,
    private val appController: DesktopViewModel,
    private val target: BrowseTarget,
    private val notifier: Notifier,
    private val sender: RockboxSender,
) {
    /**
     * Resolves the target into a job and passes it to the sender. A `null`
     * job means there was nothing to send; the user is notified instead.
     */
    suspend fun runSuspending(scope: CoroutineScope) {
        // Missing device or api ends the call silently, with no notice shown and no job queued.
        val device =
            monitor.selectedState.value ?: return
        val api = appController.api ?: return
        val settings = appController.settings.state.value.fromSettings()
        val job =
            when (val target = target) {
                is BrowseTarget.Album -> {
                    // A failed album fetch and an album with no songs both give a null job, which
                    // leads to the notice.
                    val resolved =
                        runCatching { api.getAlbumWithSongs(target.id) }
                            .getOrNull()
                    if (resolved != null && resolved.second.isNotEmpty()) {
                        RockboxSendJob(
                            tracks = resolved.second,
                            sourceLabel = resolved.first.name,
                        )
                    } else {
                        null
                    }
                }

                is BrowseTarget.Artist -> {
                    val artistDetail =
                        runCatching { api.getArtistWithAlbums(target.id) }
                            .getOrNull()
                    // If the artist lookup fails, the album list is empty, the loop does nothing
                    // and the job ends up null.
                    val albums = artistDetail?.second.orEmpty()
                    val aggregated = mutableListOf<Track>()
                    for (album in albums) {
                        // Each album is fetched on its own, so one failure adds nothing and the
                        // loop goes on, keeping songs in album order. For example, albums with 10
                        // songs, a failed fetch and 5 songs give 15 tracks.
                        runCatching { api.getAlbumWithSongs(album.id) }
                            .getOrNull()
                            ?.second
                            .orEmpty()
                            .let(aggregated::addAll)
                    }
                    if (aggregated.isNotEmpty()) {
                        RockboxSendJob(
                            tracks = aggregated,
                            sourceLabel = artistDetail?.first?.name ?: "Artist",
                        )
                    } else {
                        null
                    }
                }

                is BrowseTarget.Playlist ->
                    fetchRockboxPlaylist(api, target.id)
                is BrowseTarget.Tracks -> {
                    val loaded =
                        buildList {
                            // Ids that fail to load are skipped, and the rest keep the order of
                            // target.ids.
                            for (trackId in target.ids) {
                                runCatching { api.loadTrack(trackId) }
                                    .getOrNull()
                                    ?.let(::add)
                            }
                        }
                    if (loaded.isNotEmpty()) {
                        RockboxSendJob(
                            tracks = loaded,
                            sourceLabel =
                                if (loaded.size == 1) loaded.first().title else "${loaded.size} songs",
                        )
                    } else {
                        null
                    }
                }
            }
        // The logged count is -1 when no job was built.
        DndDebugLog.log("job payload=$target tracks=${job?.tracks?.size ?: -1}")
        if (job == null) {
            notifier.show("Nothing to send to the player", Icons.Filled.Storage)
        } else {
            sender.enqueue(job, api, device, settings)
        }
    }
}
