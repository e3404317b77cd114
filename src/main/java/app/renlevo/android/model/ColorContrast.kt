package app.renlevo.android.model

import kotlin.math.pow

/**
 * WCAG relative-luminance contrast helpers used for custom color legibility.
 */
object ColorContrast {

    /** A pure sRGB triple in [0,1]. */
    data class Rgb(val r: Double, val g: Double, val b: Double)

    private val WHITE = Rgb(1.0, 1.0, 1.0)
    private val BLACK = Rgb(0.0, 0.0, 0.0)

    /** W3C linearization of one sRGB channel in [0,1]. */
    private fun linearize(channel: Double): Double =
        if (channel <= 0.03928) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)

    /** Relative luminance Y in [0,1]. */
    fun luminance(rgb: Rgb): Double {
        val r = linearize(rgb.r)
        val g = linearize(rgb.g)
        val b = linearize(rgb.b)
        /**
         * Green weighs most. White gives 1.0 and black gives 0.0.
         */
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** Contrast ratio (L1+0.05)/(L2+0.05) with L1 = brighter, symmetric, in [1,21]. */
    fun contrastRatio(a: Rgb, b: Rgb): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val lighter = maxOf(la, lb)
        val darker = minOf(la, lb)
        // The +0.05 keeps the divisor positive. White against black gives 1.05 / 0.05 = 21, and
        // identical colours give 1.
        return (lighter + 0.05) / (darker + 0.05)
    }

    /** Minimum contrast ratio for a color to count as legible. */
    const val LEGIBILITY_FLOOR: Double = 1.3

    /**
     * Keeps [rgb] when its contrast against white (dark mode) or black (light mode) reaches
     * [LEGIBILITY_FLOOR]; otherwise returns black in dark mode and white in light mode.
     */
    fun adjustForContrast(rgb: Rgb, isDarkMode: Boolean): Rgb {
        // Example: pure white in dark mode has ratio 1 against white, below 1.3, so black is
        // returned.
        val floor = contrastRatio(rgb, if (isDarkMode) WHITE else BLACK)
        return if (floor >= LEGIBILITY_FLOOR) rgb else if (isDarkMode) BLACK else WHITE
    }

    /**
     * Hex-string form of [adjustForContrast]: returns the normalized hex when the color is kept,
     * otherwise the replacement color as "RRGGBB". Given an unparseable hex it returns the input
     * unchanged.
     */
    fun adjustHexColor(hex: String, isDarkMode: Boolean): String {
        // On a parse failure the original input comes back, not a normalized form.
        val normalized = AccentPalette.normalizeHex(hex) ?: return hex
        val rgb = parseHex(normalized) ?: return hex
        val adjusted = adjustForContrast(rgb, isDarkMode)
        // Rgb is a data class, so this is value equality. A kept colour returns the normalized
        // string, not the raw input.
        if (adjusted == rgb) return normalized
        return toHexByte(adjusted.r) + toHexByte(adjusted.g) + toHexByte(adjusted.b)
    }

    /**
     * Parses a stored "RRGGBB" string to a pure sRGB triple, or null when it isn't valid hex.
     */
    fun parseHex(hex: String): Rgb? {
        val normalized = AccentPalette.normalizeHex(hex) ?: return null
        // Packed as RRGGBB, with red in bits 16–23. Example: "FF8000" gives r 1.0, g 128/255 ≈
        // 0.502, b 0.0.
        val packed = normalized.toInt(16)
        return Rgb(
            r = ((packed shr 16) and 0xFF) / 255.0,
            g = ((packed shr 8) and 0xFF) / 255.0,
            b = (packed and 0xFF) / 255.0,
        )
    }

    /** True iff a stored "RRGGBB" color is legible on white; an unparseable hex counts as legible. */
    fun isHexLegibleOnWhite(hex: String): Boolean {
        // Unparseable input returns true, so it is never reported as illegible on white.
        val rgb = parseHex(hex) ?: return true
        return isLegibleOnWhite(rgb)
    }

    /** True iff a pure sRGB triple clears the floor against white. */
    fun isLegibleOnWhite(rgb: Rgb): Boolean =
        contrastRatio(WHITE, rgb) >= LEGIBILITY_FLOOR

    /**
     * True iff a stored color ("RRGGBB", or null) is not legible on both black and white.
     * A null or unparseable hex reports true.
     */
    fun isUnreadableHex(hex: String?): Boolean =
        hex?.let { parseHex(it) }?.let { !isLegibleOnBlackAndWhite(it) } ?: true

    /**
     * True iff a pure sRGB triple clears the floor against BOTH black and white — i.e. legible
     * on either scheme.
     */
    fun isLegibleOnBlackAndWhite(rgb: Rgb): Boolean =
        contrastRatio(rgb, BLACK) >= LEGIBILITY_FLOOR && contrastRatio(rgb, WHITE) >= LEGIBILITY_FLOOR

    /** Uppercase two-hex-digit encoding of one channel (matches `%02X`). */
    private fun toHexByte(channel: Double): String {
        // This truncates rather than rounds. coerceIn clamps channels outside [0,1] to 0..255.
        val value = (channel * 255.0).toInt().coerceIn(0, 255)
        // padStart keeps two digits, so 10 becomes "0A".
        return value.toString(radix = 16).uppercase().padStart(2, '0')
    }
}
