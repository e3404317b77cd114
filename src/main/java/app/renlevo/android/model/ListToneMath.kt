/*
 * Derives a list backdrop tone from artwork colors. averageColor reduces ARGB pixels to one color,
 * the veil functions blend a color toward a fixed light or black background, and luminance with
 * contrastRatio rates text legibility on the result. computeListTone searches veil strengths for
 * the lower band and weighs the best result against flipping the light/dark scheme at the base
 * veil, using textContrasts and contrastScore to rate both sides.
 */
package app.renlevo.android.model

import app.renlevo.android.model.ColorContrast.Rgb
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object ListToneMath {
    private val lightBackground: Rgb = Rgb(239.0 / 255.0, 239.0 / 255.0, 244.0 / 255.0)
    private val darkBackground: Rgb = Rgb(0.0, 0.0, 0.0)
    private val darkPrimaryText: Rgb = Rgb(28.0 / 255.0, 28.0 / 255.0, 30.0 / 255.0)
    private val darkSecondaryText: Rgb = Rgb(74.0 / 255.0, 74.0 / 255.0, 79.0 / 255.0)
    private val darkTertiaryText: Rgb = Rgb(108.0 / 255.0, 108.0 / 255.0, 113.0 / 255.0)
    /**
     * Cached once so isToneDark does not recompute the dark text luminance on every call.
     */
    private val darkPrimaryLuminance: Double = ListToneMath.luminance(darkPrimaryText)

    data class TextContrasts(
        val primary: Double,
        val secondary: Double,
        val tertiary: Double,
    )

    data class ListTone(
        val contentIsDark: Boolean,
        private val baseVeil: Double,
        val listVeil: Double,
    )

    fun luminance(rgb: Rgb): Double {
        return (0.2126 * linearize(rgb.r)) + (0.7152 * linearize(rgb.g)) + (0.0722 * linearize(rgb.b))
    }

    /**
     * The order of the arguments does not matter; luminances 1.0 and 0.0 give 1.05 / 0.05 = 21,
     * and equal luminances give 1.
     */
    fun contrastRatio(
        first: Double,
        second: Double,
    ): Double {
        val brighter = max(first, second)
        val darker = min(first, second)
        return (brighter + 0.05) / (darker + 0.05)
    }

    /**
     * Unlike applyVeil, this first maps amount through listVeil and mixes with that weight without
     * clamping it.
     */
    fun veiledColor(
        rgb: Rgb,
        isDark: Boolean,
        amount: Double,
    ): Rgb {
        val veil = NavigationArtworkBackdropStyle.listVeil(isDark, amount)
        val target = if (isDark) { darkBackground } else { lightBackground }
        return Rgb(
            r = lerp(veil, rgb.r, target.r),
            g = lerp(veil, rgb.g, target.g),
            b = lerp(veil, rgb.b, target.b),
        )
    }

    fun isToneDark(
        rgb: Rgb?,
        isDark: Boolean,
        amount: Double,
    ): Boolean {
        if (rgb == null) {
            return isDark
        }

        val veiled = veiledColor(rgb, isDark, amount)
        val veiledLuminance = luminance(veiled)
        // This is true only when white gives strictly more contrast than the dark primary text, so
        // a tie counts as light.
        return !(contrastRatio(veiledLuminance, darkPrimaryLuminance) >=
            contrastRatio(veiledLuminance, 1.0))
    }

    /**
     * In dark mode, light text is modeled by lifting the color itself toward white by 1.0, 0.72
     * and 0.48; in light mode, fixed dark text colors are used.
     */
    fun textContrasts(
        isDark: Boolean,
        rgb: Rgb,
    ): TextContrasts {
        val luminance = luminance(rgb)
        return if (isDark) {
            TextContrasts(
                primary = contrastRatio(luminance, liftedLuminance(rgb, 1.0)),
                secondary = contrastRatio(luminance, liftedLuminance(rgb, 0.72)),
                tertiary = contrastRatio(luminance, liftedLuminance(rgb, 0.48)),
            )
        } else {
            TextContrasts(
                primary = contrastRatio(luminance, luminance(darkPrimaryText)),
                secondary = contrastRatio(luminance, luminance(darkSecondaryText)),
                tertiary = contrastRatio(luminance, luminance(darkTertiaryText)),
            )
        }
    }

    /**
     * Ratios are scaled against 4.5 for primary and secondary and 3.0 for tertiary, and the
     * minimum is taken, so 1.0 or more means every target is met; for example, 9, 5 and 2.4 give
     * min(2, 1.11, 0.8) = 0.8.
     */
    fun contrastScore(contrasts: TextContrasts): Double {
        return min(
            contrasts.primary / 4.5,
            min(contrasts.secondary / 4.5, contrasts.tertiary / 3.0),
        )
    }

    fun computeListTone(
        bands: ColorBandMath.ColorBands?,
        contentIsDark: Boolean,
        readingVeil: Double,
        gradientRevealed: Boolean,
    ): ListTone {
        val colors = bands
        val isDark = contentIsDark
        val amount = readingVeil
        val extend = gradientRevealed
        val base = NavigationArtworkBackdropStyle.listVeil(isDark, amount)

        if (colors == null) {
            return ListTone(isDark, base, base)
        }

        val flipped = !isDark
        val flippedBaseScore = min(
            contrastScore(textContrasts(flipped, veiledColor(isDark, colors.upper, base))),
            contrastScore(textContrasts(flipped, veiledColor(isDark, colors.lower, base))),
        )

        val top = if (extend) {
            max(base, NavigationArtworkBackdropStyle.maxListVeil(isDark))
        } else {
            base
        }
        // For example, base 0.3 and top 0.6 give 30 steps of 0.01; rounding absorbs floating
        // error, and when not extended top equals base, so the single step tries base.
        val steps = max(Math.round((top - base) / 0.01).toInt(), 0)
        var bestVeil: Double
        var bestScore: Double

        bestVeil = base
        bestScore = Double.NEGATIVE_INFINITY
        for (step in 0..steps) {
            val candidate = if (steps == 0) {
                base
            } else {
                base + (((top - base) * step) / steps)
            }
            val lower = veiledColor(isDark, colors.lower, candidate)
            val contrasts = textContrasts(isDark, lower)
            val score = contrastScore(contrasts)
            val isOptimal = (contrasts.primary >= 4.5 && contrasts.secondary >= 4.5)

            // A candidate must beat the current best by more than 1e-9, so ties keep the lower
            // veil.
            if (score > bestScore + 1e-9) {
                bestScore = score
                bestVeil = candidate
            }

            // The first veil at which primary and secondary both reach 4.5 ends the search and
            // wins, even if a stronger veil would score higher.
            if (isOptimal) {
                bestScore = score
                bestVeil = candidate
                break
            }
        }

        val baseScore = min(
            contrastScore(textContrasts(isDark, veiledColor(isDark, colors.upper, base))),
            bestScore,
        )

        // Ties keep the current scheme; a flipped result keeps the base veil for both fields.
        return if (baseScore >= flippedBaseScore) {
            ListTone(isDark, base, bestVeil)
        } else {
            ListTone(flipped, base, base)
        }
    }

    /**
     * Returns the alpha-weighted mean of ARGB pixels; fully transparent pixels are skipped, and
     * null comes back for an empty array or all-transparent input.
     */
    fun averageColor(pixels: IntArray): Rgb? {
        var r = 0.0
        var g = 0.0
        var b = 0.0
        var alpha = 0.0

        for (pixel in pixels) {
            val a = ((pixel ushr 24) and 0xFF).toDouble() / 255.0
            if (a == 0.0) continue

            r += (((pixel ushr 16) and 0xFF).toDouble() / 255.0) * a
            g += (((pixel ushr 8) and 0xFF).toDouble() / 255.0) * a
            b += ((pixel and 0xFF).toDouble() / 255.0) * a
            alpha += a
        }

        if (alpha == 0.0) {
            return null
        }

        return Rgb(r / alpha, g / alpha, b / alpha)
    }

    /**
     * Channels are clamped to 0..1, then converted with the piecewise sRGB curve: linear below
     * 0.03928, power 2.4 above it.
     */
    private fun linearize(value: Double): Double {
        val normalized = value.coerceIn(0.0, 1.0)
        return if (normalized <= 0.03928) {
            normalized / 12.92
        } else {
            ((normalized + 0.055) / 1.055).pow(2.4)
        }
    }

    private fun lerp(
        t: Double,
        from: Double,
        to: Double,
    ): Double {
        return (from * (1.0 - t)) + (to * t)
    }

    /**
     * Mixes each channel toward white by amount, so 1.0 always yields luminance 1.0.
     */
    private fun liftedLuminance(
        rgb: Rgb,
        amount: Double,
    ): Double {
        return luminance(
            Rgb(
                r = rgb.r * (1.0 - amount) + amount,
                g = rgb.g * (1.0 - amount) + amount,
                b = rgb.b * (1.0 - amount) + amount,
            ),
        )
    }

    private fun veiledColor(
        isDark: Boolean,
        rgb: Rgb,
        amount: Double,
    ): Rgb {
        return applyVeil(rgb, isDark, amount)
    }

    /**
     * The amount is clamped to 0..1; 0 returns the color unchanged and 1 returns the background.
     */
    fun applyVeil(
        rgb: Rgb,
        isDark: Boolean,
        amount: Double,
    ): Rgb {
        val target = if (isDark) { darkBackground } else { lightBackground }
        val clamped = amount.coerceIn(0.0, 1.0)
        return Rgb(
            r = mixChannel(clamped, rgb.r, target.r),
            g = mixChannel(clamped, rgb.g, target.g),
            b = mixChannel(clamped, rgb.b, target.b),
        )
    }

    private fun mixChannel(
        t: Double,
        from: Double,
        to: Double,
    ): Double = from * (1.0 - t) + to * t
}
