package app.renlevo.desktop

/** Fetches the lyrics of a track. */
internal class LyricsFetcher(
    private val viewModel: DesktopViewModel,
) {
    suspend fun runWith(track: app.renlevo.android.model.Track): app.renlevo.android.model.Lyrics {
        // Nothing is caught here; failures from fetchLyrics reach the caller.
        return viewModel.fetchLyrics(track)
    }
}
