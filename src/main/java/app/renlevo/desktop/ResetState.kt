package app.renlevo.desktop

import kotlinx.coroutines.launch

/**
 * Returns before the update runs. Shuffle and repeat are switched off and play history emptied
 * alongside the queue.
 */
fun AppController.resetState() {
    scope.launch {
        // Clears the queue lists and restores the panel flags; everything else is kept.
        settingsStore.update {
            it.copy(
                queue = emptyList(),
                originalQueue = emptyList(),
                shuffleEnabled = false,
                repeatEnabled = false,
                playHistory = emptyList(),
                showSidebar = true,
                showQueue = true,
                showNowPlaying = true,
                showLyrics = true,
            )
        }
    }
}
