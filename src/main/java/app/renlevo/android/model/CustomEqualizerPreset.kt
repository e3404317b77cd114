package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * Saved preset with one list entry per band. preampDb and types have defaults, so stored data
 * missing those fields still decodes.
 */
@Serializable
data class CustomEqualizerPreset(
    val name: String,
    val bandsDb: List<Float>,
    val frequencies: List<Float>,
    val qs: List<Float>,
    val preampDb: Float = 0f,
    // One filter type per band.
    @Serializable(with = EqualizerFilterTypeSerializer::class)
    val types: List<EqualizerFilterType> = EqualizerFilterType.peakingList(),
) {
    // Falls back to the default type on every band when the saved types don't match the band count.
    val bandTypes: List<EqualizerFilterType>
        get() = if (types.size == bandsDb.size) types else EqualizerFilterType.peakingList(bandsDb.size)
}
