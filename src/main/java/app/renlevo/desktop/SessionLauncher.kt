package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class SessionLauncher(
    private val state: AppController,
    private val scope: CoroutineScope,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
) {
    suspend fun launchSession() {
        // The cover is asked for at 700 px, the size the window's own cover cache uses.
        MediaSessionBridge(
            scope = scope,
            player = state.playerController(),
            coverArtUrlResolver = { id -> id?.let { state.coverArtUrl(it, 700) }.orEmpty() },
            onRaise = { onOpen() },
            stateProvider = { onClose() },
            settingsProvider = { state.settingsState().state.value },
            trackApi = state.lyricsApi(),
        ).start()
    }
}
