/*
 * Checks the equalizer's effective gain curve and the biquad filters under it by the response in
 * dB each gives.
 */
package app.renlevo.android.model

import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EqualizerSettingsTest {
    @Test
    fun shelfBandsAddTheirResponseAcrossTheCurve() {
        // Ten flat bands except a +6 dB first band, which the types below make a low shelf.
        val gains = List(10) { 0f }.toMutableList().also { it[0] = 6f }
        val settings = EqualizerSettings(
            preset = FilterKind.CUSTOM,
            customBandsDb = gains,
            parametric = true,
            types = List(10) { if (it == 0) EqualizerFilterType.LOW_SHELF else EqualizerFilterType.PEAKING },
        )
        val curve = settings.computeEffectiveGains()
        // A +6 dB low shelf at 32 Hz lifts the bass bands and leaves the treble flat.
        assertTrue(curve[0] in 2f..7f, "32 Hz: ${curve[0]}")
        assertTrue(abs(curve[9]) < 0.1f, "16 kHz: ${curve[9]}")
        // Default settings give a flat curve of ten zeros.
        assertEquals(List(10) { 0f }, EqualizerSettings().computeEffectiveGains())
    }

    @Test
    fun biquadPeakReachesItsGainAtItsFrequencyOnly() {
        // A -9 dB peak at 1 kHz at a 48 kHz sample rate gives its full cut at the centre and
        // almost none at 20 Hz.
        val peak = BiquadCoefficients.coefficientsFor(EqualizerFilterType.PEAKING, 1000.0, -9.0, 1.41, 48000.0)
        assertEquals(-9.0, peak.responseDbAt(1000.0, 48000.0), 0.01)
        assertTrue(abs(peak.responseDbAt(20.0, 48000.0)) < 0.1)
        // A +5 dB high shelf at 4 kHz reaches its gain near 20 kHz, checked to within 0.5 dB.
        val high = BiquadCoefficients.coefficientsFor(EqualizerFilterType.HIGH_SHELF, 4000.0, 5.0, 0.7, 48000.0)
        assertEquals(5.0, high.responseDbAt(20000.0, 48000.0), 0.5)
    }
}
