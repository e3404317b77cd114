/*
 * Answers true only when playback is active and the keepAwake playback setting is on; if either is
 * false, the result is false.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.DesktopPlaybackState

internal class SleepGuardPredicate {
    suspend fun shouldInhibitSleep(
        state: DesktopPlaybackState,
        settings: DesktopSettings
    ): Boolean {
        return state.isPlaying && settings.playback.keepAwake
    }
}
