package app.renlevo.android.model

/** Which preset the equalizer's current curve is: a built-in one, a saved one, or none. */
sealed interface EqualizerSelection {
    data class BuiltIn(val preset: FilterKind) : EqualizerSelection

    data class Saved(val name: String) : EqualizerSelection

    data object Unsaved : EqualizerSelection

    /** The selection as one word for logs and storage: the built-in preset's name, the saved name, or "unsaved". */
    fun toStorageKey(): String = when (this) {
        is BuiltIn -> preset.name.lowercase()
        is Saved -> name
        Unsaved -> "unsaved"
    }

    companion object {
        /**
         * A curve with every band and the preamp at 0 dB is the flat preset; otherwise the first saved
         * preset with the same gains and preamp (and, when [parameters] is on, the same frequencies,
         * Qs and filter types) names it.
         */
        fun of(
            bandsDb: List<Float>,
            frequenciesHz: List<Float>,
            qValues: List<Float>,
            filterTypes: List<EqualizerFilterType>,
            preampDb: Float,
            parameters: Boolean,
            savedPresets: List<CustomEqualizerPreset>,
        ): EqualizerSelection {
            if (bandsDb.all { it == 0f } && preampDb == 0f) return BuiltIn(FilterKind.FLAT)
            val saved = savedPresets.firstOrNull { p ->
                p.bandsDb == bandsDb && p.preampDb == preampDb &&
                    (!parameters || (p.frequencies == frequenciesHz && p.qs == qValues && p.bandTypes == filterTypes))
            }
            return if (saved != null) Saved(saved.name) else Unsaved
        }
    }
}
