/*
 * Pairs one band's frequency with its gain as a single immutable value.
 */
package app.renlevo.android.model

data class EqualizerBandPosition(
    val frequency: Float,
    val gain: Float,
)
