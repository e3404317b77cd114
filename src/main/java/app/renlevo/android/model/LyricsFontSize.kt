package app.renlevo.android.model

/**
 * User-selected lyrics font size preference.
 *
 * [factor] multiplies the font size and [rowSpacingDp] gives the
 * row spacing. The persisted [raw] identifier is resolved by [parse];
 * an unknown raw value falls back to [DEFAULT].
 */
enum class LyricsFontSize(
    val raw: String,
    val factor: Float,
    val rowSpacingDp: Float,
) {
    /**
     * The raw strings are persisted; renaming one makes stored values fall back to DEFAULT.
     */
    SMALL("small", 1.0f, 10f),
    MEDIUM("medium", 1.15f, 16f),
    LARGE("large", 1.30f, 22f),
    ;

    companion object {
        val DEFAULT: LyricsFontSize = MEDIUM

        /** Resolve a persisted [raw] string (or enum name), falling back to [DEFAULT] for unknowns. */
        fun parse(raw: String?): LyricsFontSize {
            if (raw == null) return DEFAULT
            val trimmed = raw.trim()
            // Matches raw or enum name, ignoring case and surrounding whitespace, so " Large " and
            // "LARGE" both give LARGE.
            return entries.firstOrNull { it.raw.equals(trimmed, ignoreCase = true) || it.name.equals(trimmed, ignoreCase = true) }
                ?: DEFAULT
        }
    }
}
