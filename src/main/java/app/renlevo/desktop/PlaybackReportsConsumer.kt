package app.renlevo.desktop

/** Reports each batch of playback events received on the channel until it is closed. */
internal class PlaybackReportsConsumer(
    private val channel: kotlinx.coroutines.channels.Channel<Pair<app.renlevo.android.api.SubsonicApi, List<app.renlevo.android.model.PlaybackReports.PlaybackEvent>>>,
    private val viewModel: DesktopViewModel,
) {
    /**
     * Batches are reported one at a time in arrival order; this returns only once the channel is
     * closed and drained.
     */
    suspend fun runWith(scope: kotlinx.coroutines.CoroutineScope) {
        for ((api, entries) in channel) viewModel.reportPlaybackEvents(api, entries)
    }
}
