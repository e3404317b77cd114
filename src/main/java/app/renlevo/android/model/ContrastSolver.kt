/*
 * Computes the relative luminance and contrast ratio of an Rgb color against a background
 * luminance, and darkens a color that falls short by bisecting a lightness factor.
 */
package app.renlevo.android.model

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object ContrastSolver {
    data class Rgb(val r: Double, val g: Double, val b: Double)

    // Contrast helper: scales a color's lightness until it reaches the minimum
    // contrast ratio against the given background luminance.

    fun luminance(rgb: Rgb): Double = 0.2126 * linearize(rgb.r) +
        0.7152 * linearize(rgb.g) +
        0.0722 * linearize(rgb.b)

    fun contrastRatio(rgb: Rgb, background: Double): Double {
        val value = luminance(rgb)
        return (max(value, background) + 0.05) / (min(value, background) + 0.05)
    }

    fun adjustToContrast(
        rgb: Rgb,
        background: Double = 0.8266,
        minRatio: Double = 3.0,
        chroma: Double = 0.7,
    ): Rgb {
        // A color that already meets minRatio is returned unchanged, so chroma is not applied to
        // it.
        if (contrastRatio(rgb, background) >= minRatio) return rgb

        // original holds the largest factor found to pass and scaled the smallest found to fail,
        // so if nothing passes the result is scaled to zero.
        var original = 0.0
        var scaled = 1.0
        // Twenty-four halvings shrink the interval to 1/2^24.
        repeat(24) {
            val midpoint = (original + scaled) / 2
            if (contrastRatio(scale(rgb, chroma, midpoint), background) >= minRatio) {
                original = midpoint
            } else {
                scaled = midpoint
            }
        }
        return scale(rgb, chroma, original)
    }

    private fun linearize(value: Double): Double =
        if (value <= 0.03928) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)

    /**
     * Only green also gets chroma.
     */
    private fun scale(rgb: Rgb, chroma: Double, lightness: Double): Rgb = Rgb(
        rgb.r * lightness,
        rgb.g * lightness * chroma,
        rgb.b * lightness,
    )
}
