package app.renlevo.android.model

/**
 * The reading veil laid over a page's artwork colour, so its text stays readable: the fraction by
 * which the colour is mixed toward the page's background ([ListToneMath.veiledColor]).
 */
object NavigationArtworkBackdropStyle {
    /** The veil for a tint [strength] (0 none … 1 full, [ArtworkLook.clampTint]): full tint leaves 0.3 (dark) or 0.4 (light). */
    fun listVeil(isDark: Boolean, strength: Double): Double =
        1.0 - ArtworkLook.clampTint(strength) * (if (isDark) 0.7 else 0.6)

    /** The most veil a list may add to reach readable text. */
    fun maxListVeil(isDark: Boolean): Double = if (isDark) 0.6 else 0.7
}
