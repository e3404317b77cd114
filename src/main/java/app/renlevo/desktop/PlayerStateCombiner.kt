/*
 * Packs playback state, settings, output facts and a float factor into one list in that fixed
 * order, so readers must index by position and cast.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AudioPathInputs
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.DesktopPlaybackState

private class PlayerStateCombiner {
    suspend fun combine(
        playbackState: DesktopPlaybackState,
        settings: DesktopSettings,
        outputFacts: AudioPathInputs.OutputFacts,
        factor: Float,
    ): List<Any?> = listOf(playbackState, settings, outputFacts, factor)
}
