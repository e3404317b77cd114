package app.renlevo.desktop.scenes

import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.FilterKind

/**
 * Pure edits of an [EqualizerSettings].
 */

object EqualizerEditor {

    /** Set one band; any move turns the stock off and makes a custom of it. */
    fun setBandGain(settings: EqualizerSettings, band: Int, gain: Float): EqualizerSettings {
        // An out-of-range band returns the settings unchanged, stock included.
        if (band !in 0 until 10) return settings
        val current = settings.effectiveBandsDb
        // Exactly ten bands: missing ones are flat, extra ones are dropped.
        val padded = if (current.size == 10) current else List(10) { current.getOrElse(it) { 0f } }
        val bands = padded.toMutableList()
        // Gain is held to ±12 dB, so 15 becomes 12.
        bands[band] = gain.coerceIn(-12f, 12f)
        return settings.copy(preset = FilterKind.CUSTOM, customBandsDb = bands)
    }

    /** Pick a stock; the custom slot starts from wherever the curve stands. */
    fun setFilterType(settings: EqualizerSettings, kind: FilterKind): EqualizerSettings =
        if (kind == FilterKind.CUSTOM) {
            // Copying the effective curve keeps the sound unchanged when custom is picked.
            settings.copy(preset = kind, customBandsDb = settings.effectiveBandsDb)
        } else {
            // The custom bands stay as they were, so returning to custom keeps them.
            settings.copy(preset = kind)
        }
}
