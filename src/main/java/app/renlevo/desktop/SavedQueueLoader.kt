/*
 * Turns a saved play queue into a resolved plan, loads it into the player and starts reporting
 * against the saved queue's id. Resolution gets one lambda that fetches tracks through the view
 * model and one that looks them up in trackMap. A null plan posts a failure notice and ends the
 * call before the player is touched. The playback state read after the load seeds the reporter's
 * starting snapshot.
 */
package app.renlevo.desktop

import app.renlevo.android.api.PlayQueueResolver
import app.renlevo.android.model.PlaybackReporter
import app.renlevo.android.model.SavedPlayQueue
import app.renlevo.android.model.SavedPlayQueuePlayerState
import app.renlevo.android.model.SavedPlayQueueRepository
import app.renlevo.android.model.Track
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// Resolves a saved queue, loads the result into the player and starts
// reporting the player state for that queue.
internal class SavedQueueLoader(
    private val queue: SavedPlayQueue,
    private val shuffled: Boolean,
    private val viewModel: DesktopViewModel,
    private val repository: SavedPlayQueueRepository,
    private val trackMap: Map<String, Track>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                    // The shuffled flag is passed inverted, so shuffled=true sends false to the
                    // resolver.
                    val plan =
                        PlayQueueResolver.resolveQueue(
                            queue,
                            !shuffled,
                            { id -> viewModel.fetchTrackById(id) },
                            { id -> trackMap[id] },
                        )
                    if (plan == null) {
                        Notices.instance.postNotice(
                            "Couldn't load that saved queue",
                            Notices.NoticeKind.FAILED,
                        )
                        return
                    }
                    // Throws CancellationException if the job was cancelled during resolution, so
                    // a cancelled load never replaces what is playing.
                    coroutineContext.ensureActive()
                    // Now-playing is reset to null with an empty list before the new plan goes in.
                    viewModel.setNowPlaying(null, emptyList())
                    viewModel.playbackController.loadPlan(plan)
                    // Read after loadPlan, so the tracked queue, index and position come from the
                    // state the load produced.
                    val state = viewModel.playbackController.playbackState.value
                    PlaybackReporter.instance()
                        .startTracking(
                            queue.id, repository,
                            SavedPlayQueuePlayerState.create(
                                state.queue, state.index, state.positionMs,
                            ),
                        )
                    // A notice is posted only for a positive count; for example, 3 skipped tracks
                    // gives a message ending in ": 3".
                    if (plan.skipped > 0) {
                        Notices.instance.postNotice(
                            "Songs skipped, not on the server or this device: " + plan.skipped,
                            Notices.NoticeKind.INFO,
                        )
                    }
                }
}
