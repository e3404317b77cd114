package app.renlevo.android.model

/** The custom accent colour, kept as six upper-case hex digits ("FB9C2A"). */
object AccentPalette {
    private val sixHexDigits = Regex("^[0-9A-F]{6}$")

    /** [hex] without a leading '#', upper-cased; null unless that is six hex digits. */
    fun normalizeHex(hex: String): String? =
        hex.trim().removePrefix("#").uppercase().takeIf { sixHexDigits.matches(it) }
}
