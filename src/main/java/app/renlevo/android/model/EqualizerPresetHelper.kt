package app.renlevo.android.model

/** Applies saved equalizer presets to the settings, and saves the settings as presets. */
object EqualizerPresetHelper {
    fun isNotBlank(name: String): Boolean = name.isNotBlank()

    fun trimmed(name: String): String = name.trim()

    /** The settings with the preset's bands, frequencies, Qs, filter types and preamp as a custom curve. */
    fun applyPreset(preset: CustomEqualizerPreset, settings: EqualizerSettings): EqualizerSettings =
        settings.copy(
            preset = FilterKind.CUSTOM,
            customBandsDb = preset.bandsDb,
            frequencies = preset.frequencies,
            qs = preset.qs,
            preampDb = preset.preampDb,
            types = preset.bandTypes,
        )

    /** The settings' current curve saved under [name]; null for a blank name or lists of unequal length. */
    fun toPreset(name: String, settings: EqualizerSettings): CustomEqualizerPreset? {
        val bands = settings.effectiveBandsDb
        if (!isNotBlank(name) || bands.size != settings.frequencies.size || bands.size != settings.qs.size) return null
        return CustomEqualizerPreset(trimmed(name), bands, settings.frequencies, settings.qs, settings.preampDb, settings.types)
    }

    /** [existing] with [preset] in place of the preset of the same name (ignoring case), or added at the end. */
    fun upsertPreset(existing: List<CustomEqualizerPreset>, preset: CustomEqualizerPreset): List<CustomEqualizerPreset> {
        val index = existing.indexOfFirst { it.name.equals(preset.name, ignoreCase = true) }
        return if (index < 0) existing + preset else existing.toMutableList().also { it[index] = preset }
    }
}
