package app.renlevo.desktop

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track

/** Stores the lyrics for the track. Best-effort: a store failure is swallowed here. */
class SaveLyricsAction(private val appController: AppController, private val track: Track) : suspend (Lyrics) -> Unit {
    override suspend operator fun invoke(lyrics: Lyrics) {
        // runCatching discards the result, so any Throwable from the save stops here, including
        // cancellation.
        runCatching { appController.lyricsStore.save(track.id, lyrics) }
    }
}
