package app.renlevo.android.api

import app.renlevo.android.model.librarydoctor.LrcLibLookupResult

/** Looks up lyrics for one track. */
interface LyricsService {
    /**
     * durationSec is nullable, so callers may search without a known duration.
     */
    suspend fun search(track: String, artist: String, title: String, durationSec: Int?): LrcLibLookupResult
}
