package app.renlevo.desktop

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.TrackResolver
import app.renlevo.android.model.LocalSavedQueue
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.SessionToken
import app.renlevo.android.model.SessionTokenIssuer
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

/**
 * Restores the launch-time saved queue through the shared [TrackResolver]. The restore is skipped
 * when the player already has something playable or queued, when the restore is blocked, or when
 * the session token is no longer valid. The resulting queue is then handed to the player's
 * `restoreQueue`, and a non-default repeat mode is applied.
 */
class RestoreLaunchQueue(private val queue: LocalSavedQueue, private val appController: AppController, private val session: SessionToken) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Resolution happens first and may suspend; a null result ends the restore with nothing
        // changed.
        val resolved = TrackResolver.resolveQueue(
            queue = queue,
            downloadFn = { id -> (appController.currentApi() ?: throw ApiErrors.NetworkException(IOException("not paired"))).loadTrack(id) },
            matchFn = { track -> appController.lyricsStore.isCached(track.id) },
        ) ?: return
        // Player state is read only after resolving, so playback or a queue that appeared
        // meanwhile still wins.
        val state = appController.player.state.value
        if (state.hasPlayableItem || state.queue.isNotEmpty() || appController.isRestoreBlocked()) {
            // Never clobber live playback or a queue that is already up.
            return
        }
        // Skip when the remembered pairing changed: restoring a different server's queue would
        // offer ids that cannot resolve.
        if (!SessionTokenIssuer.default.isValid(session)) {
            // The restore is dropped silently apart from this stderr line; nothing is thrown.
            System.err.println("RenleVo: launch queue restore dropped: the pairing or the queue changed while it was out")
            return
        }
        // Tracks, start index and position all come from the resolver, not straight from the saved
        // queue.
        appController.player.restoreQueue(resolved.tracks, resolved.index, resolved.positionMs)
        // OFF is never applied, so the player's current repeat mode is left as is.
        if (queue.repeatMode != RepeatMode.OFF) appController.player.setRepeatMode(queue.repeatMode)
    }
}
