/*
 * Builds display text for equalizer values: filter types map to fixed names, and a list of band
 * gains is classified against the default frequency grid as flat or shaped, then its levels and
 * frequencies are formatted with Locale.ROOT so the decimal point does not follow the user's
 * locale.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.EqualizerCurve
import app.renlevo.android.model.EqualizerFilterType
import app.renlevo.android.model.LogFrequencyGrid
import java.util.Locale

/** Text labels for filter types and equalizer curves. */
object EqualizerLabels {

    fun describeType(type: EqualizerFilterType): String = when (type) {
        EqualizerFilterType.PEAKING -> "Peak"
        EqualizerFilterType.LOW_SHELF -> "Low shelf"
        EqualizerFilterType.HIGH_SHELF -> "High shelf"
    }

    fun describeCurve(bandsDb: List<Double>): String {
        val grid = LogFrequencyGrid.default
        return when (val shape = EqualizerCurve.fromPoints(bandsDb, grid.frequencies)) {
            is EqualizerCurve.Flat -> "Flat at ${formatGain(shape.levelDb)}"
            is EqualizerCurve.Shaped ->
                "Highest ${formatGain(shape.highestDb)} at ${formatFrequency(shape.highestHz)}, " +
                    "lowest ${formatGain(shape.lowestDb)} at ${formatFrequency(shape.lowestHz)}"
        }
    }

    private fun formatGain(db: Double): String = java.lang.String.format(Locale.ROOT, "%+.1f dB", db)

    private fun formatFrequency(hz: Double): String =
        if (hz >= 1000) {
            // For example 2500.0 Hz gives 2.5 kHz, and 1000 Hz itself already counts as kHz.
            java.lang.String.format(Locale.ROOT, "%.1f kHz", hz / 1000)
        } else {
            java.lang.String.format(Locale.ROOT, "%.0f Hz", hz)
        }

}
