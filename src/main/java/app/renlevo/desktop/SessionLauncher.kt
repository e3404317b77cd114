package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class SessionLauncher(
    private val state: AppController,
    private val scope: CoroutineScope,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
) {
    suspend fun launchSession() {
        // Both artwork callbacks use the same size, 700, so the resized URL and the cached cover
        // match.
        MediaSessionBridge(
            scope = scope,
            player = state.playerController(),
            artworkUrlLarge = { url -> url?.let { state.resizeArtwork(it, 700) } },
            readImageBytes = { url -> CoverCache.readNearestCover(url, 700) },
            onOpenPlayer = { onOpen() },
            onClosePlayer = { onClose() },
            getLibraryState = { state.settingsState().state.value },
            lyricsRepository = state.lyricsRepository(),
            onLyricsTrackChanged = { state.playerController().state.value.currentTrack?.let { state.refreshLyrics(it) } },
        ).start()
        // Timers and the session refresh start only after the bridge's start call has returned.
        state.startSessionTimers()
        state.refreshSession()
    }
}
