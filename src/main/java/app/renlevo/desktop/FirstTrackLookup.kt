package app.renlevo.desktop

/** Looks up the first track matching a name. */
internal class FirstTrackLookup(
    private val api: app.renlevo.android.api.SubsonicApi,
    private val viewModel: DesktopViewModel,
) {
    suspend fun runWith(name: String): app.renlevo.android.model.Track? {
        // Requests a single result filtered by musicFolderIds(); null when nothing matches.
        return api.searchTracks(name, 1, viewModel.musicFolderIds()).firstOrNull()
    }
}
