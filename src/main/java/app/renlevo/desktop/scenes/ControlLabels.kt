/*
 * Maps each PlayerControls.PlaybackControl value to its display text; the when lists every
 * constant with no else branch, so it must stay exhaustive.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PlayerControls

object ControlLabels {
    fun label(c: PlayerControls.PlaybackControl): String = when (c) {
        PlayerControls.PlaybackControl.SHUFFLE -> "Shuffle"
        PlayerControls.PlaybackControl.REPEAT -> "Repeat"
        PlayerControls.PlaybackControl.AUTOMIX -> "AutoMix"
        PlayerControls.PlaybackControl.SKIP_BACK -> "Skip Back"
        PlayerControls.PlaybackControl.SKIP_FORWARD -> "Skip Forward"
    }
}
