/*
 * Saves a track's lyrics. Invoking it writes to the lyrics store, while runSaveLyrics writes
 * through the repository.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/** Stores the lyrics for the track. Best-effort: a store failure is swallowed here. */
class SaveLyricsAction(
    private val scope: CoroutineScope,
    private val appController: AppController,
    private val track: Track
) : suspend (Lyrics) -> Unit {
    /**
     * Uses the controller's own scope when none is given.
     */
    constructor(appController: AppController, track: Track) : this(appController.scope, appController, track)

    override suspend operator fun invoke(lyrics: Lyrics) {
        runCatching { appController.lyricsStore.save(track.id, lyrics) }
    }

    suspend fun runSaveLyrics(lyrics: Lyrics) {
        // Repository errors are caught and discarded, so they never reach the caller.
        scope.runCatching {
            appController.repository().saveLyrics(track.id, lyrics)
        }
    }
}
