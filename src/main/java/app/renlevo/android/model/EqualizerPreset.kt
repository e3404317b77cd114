package app.renlevo.android.model

/** The preset the equalizer is on; the same type as [EqualizerSelection]. */
typealias EqualizerPreset = EqualizerSelection
