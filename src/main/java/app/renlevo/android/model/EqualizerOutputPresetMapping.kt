package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * One row in the per-output EQ preset map.
 */
@Serializable
data class EqualizerOutputPresetMapping(
    val output: EqualizerOutput,
    val presetName: String,
)
