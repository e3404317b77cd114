package app.renlevo.android.model

/** How strongly the Now Playing view darkens the artwork behind it. */
object ArtworkScrim {
    /**
     * The scrim's alpha for a theme ([isDark]) and the look's [strength] (0..1): a dark theme
     * starts from a stronger wash, so light text stays readable over bright covers.
     */
    fun normalizedPosition(isDark: Boolean, strength: Double): Double =
        ((if (isDark) 0.45 else 0.3) + 0.5 * strength.coerceIn(0.0, 1.0)).coerceIn(0.0, 1.0)
}
