/*
 * Keeps the band's position from the start of a drag, so each move is computed from that origin
 * plus the total offset rather than added step by step.
 */
package app.renlevo.android.model

data class EqualizerGraphPointDrag(
    val band: Int,
    val start: EqualizerBandPosition,
    val movesFrequency: Boolean
) {
    fun dragTo(
        dx: Double,
        dy: Double,
        geometry: EqualizerGraphGeometry
    ): EqualizerBandPosition {
        val frequency = if (movesFrequency && dx != 0.0) {
            // Going through x makes the horizontal offset move along the log axis; frequency
            // changes only when movesFrequency is set.
            geometry.xToFrequency(geometry.frequencyToX(start.frequency.toDouble()) + dx)
        } else {
            start.frequency
        }
        return EqualizerBandPosition(frequency, geometry.shiftGain(start.gain, dy))
    }

    companion object
}
