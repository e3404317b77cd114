package app.renlevo.desktop

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class SaveLyricsAction(
    private val scope: CoroutineScope,
    private val appController: AppController,
    private val track: Track
) {
    suspend fun runSaveLyrics(lyrics: Lyrics) {
        // Any failure while saving is caught and discarded, so the caller gets no error signal.
        scope.runCatching {
            appController.repository().saveLyrics(track.id, lyrics)
        }
    }
}
