package app.renlevo.android.model

/** Accent colours picked as "RRGGBB" hex, and the two shades the accent gradient runs between. */
object AccentPalette {
    /** "#fb9c2a", "FB9C2A" or "f92" to "FB9C2A"; null when it isn't a hex colour. */
    fun normalizeHex(hex: String): String? {
        val h = hex.trim().removePrefix("#")
        if (h.isEmpty() || h.any { it.lowercaseChar() !in "0123456789abcdef" }) return null
        return when (h.length) {
            6 -> h.uppercase()
            3 -> h.map { "$it$it" }.joinToString("").uppercase()
            else -> null
        }
    }

    /** The gradient's start (the accent, darkened a fifth) and end (the accent itself). */
    fun textAndBackground(hex: String): Pair<String, String> {
        val rgb = ColorContrast.parseHex(hex) ?: return hex to hex
        fun byte(c: Double) = "%02X".format((c * 0.8 * 255).toInt().coerceIn(0, 255))
        return (byte(rgb.r) + byte(rgb.g) + byte(rgb.b)) to (normalizeHex(hex) ?: hex)
    }

    /** True when dark text reads better on the colour than white text. */
    fun isLightColor(hex: String): Boolean {
        val rgb = ColorContrast.parseHex(hex) ?: return false
        return ColorContrast.luminance(rgb) > 0.179
    }
}
