package app.renlevo.android.model

/** The equalizer's preset: flat, or the user's own band gains ([EqualizerSettings.customBandsDb]). */
enum class FilterKind(val label: String) {
    FLAT("Flat"),
    CUSTOM("Custom"),
    ;

    /** The preset's gain for each band of [EqualizerSettings.bandFrequencies]: 0 dB throughout. */
    fun bandGainsDb(): List<Float> = List(EqualizerSettings.bandFrequencies.size) { 0f }
}
