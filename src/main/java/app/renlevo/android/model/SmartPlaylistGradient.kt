package app.renlevo.android.model

import kotlin.math.min

/**
 * A stable pair of gradient stops for a smart playlist, deterministically derived from its
 * name.
 */
data class SmartPlaylistGradient(val top: Stop, val bottom: Stop) {
    /** A gradient stop as hue (0..1), saturation and brightness. */
    data class Stop(val hue: Double, val saturation: Double, val brightness: Double) {
        /**
         * Hue is held as 0..1 here but passed to hsvToRgb as degrees.
         */
        fun toRgb(): Int = PaletteGenerator.hsvToRgb(hue * 360.0, saturation, brightness)
    }

    companion object {
        /**
         * Seeds a random source from the trimmed, lowercased name, so the same name always gives
         * the same gradient; the bottom stop is offset in hue, more saturated and darker.
         */
        fun fromName(s: String): SmartPlaylistGradient {
            // "Chill " and "chill" give the same gradient.
            val name = s.trim().lowercase()
            val rnd = PaletteGenerator.SeededRandom(PaletteGenerator.hashSeed(name))

            // The order of draws fixes every gradient, so reordering them changes the colours of
            // existing names.
            val baseHue = wrapHue(rnd.nextDouble()) // 0..1
            // The offset is 25..55 degrees; a draw of 0.5 gives 40/360 ≈ 0.111.
            val hueJitter = (25.0 + rnd.nextDouble() * 30.0) / 360.0 // as fraction of [0,1]
            val saturation = 0.55 + rnd.nextDouble() * 0.15

            val baseBrightness = 0.60
            val bottomBrightness = 0.30
            // Both stops share this jitter: top 0.60..0.70, bottom 0.30..0.40, always 0.30 apart.
            val jitter = rnd.nextDouble() * 0.1

            val top = Stop(baseHue, saturation, baseBrightness + jitter)
            // Saturation 0.55..0.70 plus 0.1 gives 0.65..0.80, and min() caps it at 1.0.
            val bottom = Stop(wrapHue(baseHue + hueJitter), min(saturation + 0.1, 1.0), bottomBrightness + jitter)
            return SmartPlaylistGradient(top, bottom)
        }

        private fun wrapHue(hue: Double): Double {
            // % keeps the sign, so a negative hue gets +1 (-0.2 becomes 0.8), and 1.15 wraps to
            // 0.15.
            val result = hue % 1.0
            return if (result < 0) result + 1.0 else result
        }
    }
}
