/*
 * Derives a repeatable color palette from an id string, so the same id always gives the same
 * colors. buildPalette trims and lowercases the id, hashes it into a seed for a fresh
 * SeededRandom, and draws five values in a fixed order. It picks a hue pair from the rules table,
 * an id prefix or a coin flip, then turns hue, saturation and value into packed RGB ints through
 * hsvToRgb. getAccentColor reuses buildPalette, and each call gets its own generator, so calls
 * share no changing state.
 */
package app.renlevo.android.model

object PaletteGenerator {
    data class Palette(
        val top: Int,
        val bottom: Int,
        val textColor: Int,
        val family: ColorFamily,
        val dominantHue: Double,
    )

    enum class ColorFamily { WARM, DARK }

    private sealed interface HueRule {
        data class Warm(
            val start: Double,
            val end: Double,
        ) : HueRule

        data class Dark(
            val hue: Double,
        ) : HueRule
    }

    /** 시드로 정해지는 [0, 1] 구간 의사난수열. */
    class SeededRandom(
        seed: Int,
    ) {
        /**
         * Int arithmetic wraps on overflow, so the state cycles through 32-bit values without
         * error.
         */
        private var state: Int = seed

        fun nextDouble(): Double {
            state -= 0x61c88647
            val a = state
            val b = (a xor (a ushr 16)) * 0x21f0aaad
            val c = (b xor (b ushr 15)) * 0x735a2d97
            val result = c xor (c ushr 15)
            // Reading the result as unsigned 32-bit and dividing by 0xFFFFFFFF gives a value in
            // [0, 1], with both ends reachable.
            return (result.toLong() and 0xFFFFFFFFL).toDouble() / 0xFFFFFFFFL.toDouble()
        }
    }

    /**
     * Keeps only the family and dominant hue and applies fixed saturation and value, so the accent
     * ignores the r4 and r5 variation.
     */
    fun getAccentColor(id: String): Int {
        val palette = buildPalette(id)
        return when (palette.family) {
            ColorFamily.WARM -> hsvToRgb(palette.dominantHue, 0.72, 0.82)
            ColorFamily.DARK -> hsvToRgb(palette.dominantHue, 0.42, 0.74)
        }
    }

    fun buildPalette(id: String): Palette {
        // Trimming and lowercasing make " Morning" and "morning" give the same seed and match the
        // same rule.
        val canonicalID = id.trim().lowercase()
        val random = SeededRandom(hashSeed(canonicalID))
        // The five draws must stay in this order: an extra draw before them would shift every
        // later value and change every palette.
        val r1 = random.nextDouble()
        val r2 = random.nextDouble()
        val r3 = random.nextDouble()
        val r4 = random.nextDouble()
        val r5 = random.nextDouble()

        var useWarm: Boolean
        val hueStart: Double
        val hueEnd: Double

        // An exact table match wins over the prefix checks, and among prefixes the first one that
        // matches wins.
        val rule = rules[canonicalID]
        when {
            rule is HueRule.Warm -> {
                useWarm = true
                hueStart = rule.start + (r2 - 0.5) * 10
                hueEnd = rule.end + (r3 - 0.5) * 14
            }
            rule is HueRule.Dark -> {
                useWarm = false
                hueStart = rule.hue + (r2 - 0.5) * 20
                hueEnd = rule.hue
            }
            canonicalID.startsWith("genreradio-") || canonicalID.startsWith("artistradio-") -> {
                useWarm = true
                hueStart = 356 + (r2 - 0.5) * 24
                hueEnd = 30 + (r3 - 0.5) * 48
            }
            canonicalID.startsWith("dailymix-") -> {
                useWarm = false
                hueStart = 282 + (r2 - 0.5) * 52
                hueEnd = hueStart
            }
            canonicalID.startsWith("wrapped-") -> {
                useWarm = true
                hueStart = 353 + (r2 - 0.5) * 12
                hueEnd = 33 + (r3 - 0.5) * 16
            }
            canonicalID.startsWith("decade-") -> {
                val decade = canonicalID.removePrefix("decade-").toIntOrNull()
                if (decade != null) {
                    // For "decade-1990", base = 340 + 40 / 10 * 3 = 352, so hueStart falls in
                    // 349..355 and hueEnd is about 35 degrees higher, give or take 4.
                    val base = 340 + ((decade - 1950).toDouble() / 10 * 3)
                    useWarm = true
                    hueStart = base + (r2 - 0.5) * 6
                    hueEnd = hueStart + 35 + (r3 - 0.5) * 8
                } else {
                    // A decade suffix that is not a number takes the same coin-flip path as the
                    // else branch.
                    useWarm = r1 >= 0.5
                    hueStart = if (useWarm) 355 + (r2 - 0.5) * 24 else 250 + (r2 - 0.5) * 100
                    hueEnd = if (useWarm) 30 + (r3 - 0.5) * 48 else hueStart
                }
            }
            else -> {
                useWarm = r1 >= 0.5
                hueStart = if (useWarm) 355 + (r2 - 0.5) * 24 else 250 + (r2 - 0.5) * 100
                hueEnd = if (useWarm) 30 + (r3 - 0.5) * 48 else hueStart
            }
        }

        if (useWarm) {
            // Warm saturation stays within 0.81..0.91, and the bottom is brighter than the top.
            val sat = 0.86 + (r4 - 0.5) * 0.1
            return Palette(
                top = hsvToRgb(normalizeHue(hueStart), sat, 0.72 + (r5 - 0.5) * 0.2),
                bottom = hsvToRgb(normalizeHue(hueEnd), sat, 0.9 + (r5 - 0.5) * 0.16),
                textColor = 0x140D08,
                family = ColorFamily.WARM,
                dominantHue = normalizeHue(hueStart),
            )
        }

        // Dark palettes use one hue for both colors and vary only the value, which stays low
        // (0.12..0.20 top, 0.31..0.45 bottom).
        val sat = 0.55 + (r4 - 0.5) * 0.24
        val hue = normalizeHue(hueStart)
        return Palette(
            top = hsvToRgb(hue, sat, 0.16 + (r5 - 0.5) * 0.08),
            bottom = hsvToRgb(hue, sat, 0.38 + (r5 - 0.5) * 0.14),
            textColor = 0xFFFFFF,
            family = ColorFamily.DARK,
            dominantHue = hue,
        )
    }

    /** 32비트 FNV-1a 해시. */
    fun hashSeed(value: String): Int {
        var hash = 0x811c9dc5.toInt()
        for (byte in value.encodeToByteArray()) {
            // Masking with 0xff keeps bytes of non-ASCII characters from being sign-extended
            // before the xor.
            hash = hash xor (byte.toInt() and 0xff)
            hash *= 0x01000193
        }
        return hash
    }

    fun normalizeHue(value: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -10 gives -10 and is moved to 350. 725
        // gives 5.
        var hue = value % 360
        if (hue < 0.0) {
            hue += 360
        }
        return hue
    }

    fun hsvToRgb(
        hue: Double,
        saturation: Double,
        value: Double,
    ): Int {
        val h = normalizeHue(hue)
        val s = saturation.coerceIn(0.0, 1.0)
        val v = value.coerceIn(0.0, 1.0)
        // A tiny negative input can round up to exactly 360 after normalizing. The % 6 maps that
        // to sector 0. With h = 90, the sector is 1 and the fraction is 0.5.
        val sector = (h / 60).toInt() % 6
        val fraction = h / 60 - (h / 60).toInt()
        val p = v * (1 - s)
        val q = v * (1 - s * fraction)
        val t = v * (1 - s * (1 - fraction))
        val (r, g, b) =
            when (sector) {
                0 -> Triple(v, t, p)
                1 -> Triple(q, v, p)
                2 -> Triple(p, v, t)
                3 -> Triple(p, q, v)
                4 -> Triple(t, p, v)
                else -> Triple(v, p, q)
            }
        return (toChannel(r) shl 16) or (toChannel(g) shl 8) or toChannel(b)
    }

    /**
     * Rounds half up: a component of 0.5 gives 128.
     */
    private fun toChannel(component: Double): Int =
        (component.coerceIn(0.0, 1.0) * 255.0 + 0.5).toInt().coerceIn(0, 255)

    /**
     * Keys are lowercase so they can match the canonical id directly.
     */
    private val rules: Map<String, HueRule> =
        buildMap {
            put("morning", HueRule.Warm(350.0, 34.0))
            put("afternoon", HueRule.Warm(358.0, 40.0))
            put("evening", HueRule.Warm(340.0, 20.0))
            put("night", HueRule.Dark(225.0))
            put("rediscover", HueRule.Dark(200.0))
            put("newmusic", HueRule.Warm(355.0, 28.0))
            put("loved", HueRule.Warm(348.0, 10.0))
            put("onrepeat", HueRule.Dark(300.0))
            put("essentials", HueRule.Dark(258.0))
            put("discovery", HueRule.Warm(355.0, 45.0))
        }
}
