/*
 * Holds the desktop palette as a set of base color tokens plus many read-only aliases that map
 * onto them, and lets a user-picked hex replace the accent colors. withAccentHex normalizes the
 * hex, adjusts it for the palette's isDark mode, derives the gradient ends and the text colors to
 * put on the accent, and returns a copy, leaving the receiver unchanged. The resolved accent
 * getters then check the stored picked hex and fall back to the light() accent, and on palettes
 * with isDark false they run the solid accent through a contrast solver. The companion builds the
 * two stock palettes: light() has the black canvas with isDark true, and dark() has the light
 * canvas with isDark false. The companion also reads the palette that is supplied to the
 * composition through LocalColors.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.renlevo.android.model.ColorContrast

/**
 * Desktop color palette. The accent colors can be replaced from a picked hex
 * value via [withAccentHex].
 */
public data class DesktopColors(
    val canvas: Color,
    val elevated: Color,
    val focused: Color,
    val inputBackground: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val accentStart: Color,
    val accentEnd: Color,
    val accentSolid: Color,
    val destructive: Color,
    val statusGood: Color,
    val statusWarn: Color,
    val chrome: Color,
    val canvasOpaque: Color,
    val isDark: Boolean,
    val onAccent: Color = Color.Black,
    val whiteOnAccent: Color = Color.White,
    val accentPickedHex: String? = null,
) {
    /** Falls back to the default accent when the picked hex is unreadable. */
    val resolvedAccentStart: Color
        get() = if (ColorContrast.isUnreadableHex(accentPickedHex)) light().accentStart else accentStart

    /**
     * Uses the same fallback as resolvedAccentStart: an unreadable picked hex gives light()'s end
     * color, and any other value gives accentEnd.
     */
    val resolvedAccentEnd: Color
        get() = if (ColorContrast.isUnreadableHex(accentPickedHex)) light().accentEnd else accentEnd

    /** On light palettes the solid accent is adjusted for contrast. */
    val resolvedAccentSolid: Color
        get() {
            // Palettes with isDark true use the solid accent as it is, so only palettes with
            // isDark false go through the solver.
            if (isDark) return accentSolid
            // Each channel goes in as its 0..1 float value widened to Double, so the solver works
            // in that range.
            val adjusted = app.renlevo.android.model.ContrastSolver
                .adjustToContrast(
                    app.renlevo.android.model.ContrastSolver.Rgb(
                        accentSolid.red.toDouble(),
                        accentSolid.green.toDouble(),
                        accentSolid.blue.toDouble(),
                    ),
                )
            // The three-argument Color constructor leaves alpha at 1, so the result is opaque even
            // if accentSolid had an alpha below 1.
            return Color(
                red = adjusted.r.toFloat(),
                green = adjusted.g.toFloat(),
                blue = adjusted.b.toFloat(),
            )
        }

    // The same tokens under the other names the scenes use.
    val accent: Color get() = accentSolid
    val primary: Color get() = accentSolid
    val highlight: Color get() = accentSolid
    val link: Color get() = accentSolid
    val cursor: Color get() = accentSolid
    val resolvedAccent: Color get() = resolvedAccentSolid
    val gradientStart: Color get() = accentStart
    val gradientEnd: Color get() = accentEnd
    val background: Color get() = canvas
    val surface: Color get() = chrome
    val panelBackground: Color get() = chrome
    val popover: Color get() = chrome
    val surfaceVariant: Color get() = elevated
    val surfaceAlt: Color get() = elevated
    val tileBackground: Color get() = elevated
    /**
     * Rust reads elevated and Foam reads textSecondary, in the same way as the other aliases here.
     */
    val Rust: Color get() = elevated
    val Foam: Color get() = textSecondary
    val surfaceEl2: Color get() = inputBackground
    val buttonBackground: Color get() = inputBackground
    val controlBackground: Color get() = inputBackground
    // A selected control (a chip) in the accent, so it stands apart from the surface beside it.
    val selected: Color get() = accentSolid
    /**
     * selection uses the faint focused tint, unlike selected, which fills with the accent; for
     * that reason onSelection stays textPrimary while onSelected uses onAccent.
     */
    val selection: Color get() = focused
    val surfaceSelected: Color get() = focused
    val chromeActive: Color get() = focused
    val border: Color get() = focused
    val borderColor: Color get() = focused
    val hoverBorder: Color get() = focused
    val outline: Color get() = focused
    val hairline: Color get() = focused
    val text: Color get() = textPrimary
    val textBody: Color get() = textPrimary
    val primaryText: Color get() = textPrimary
    val foreground: Color get() = textPrimary
    fun heading(): Color = textPrimary
    val onSelected: Color get() = onAccent
    val onSelection: Color get() = textPrimary
    val secondaryText: Color get() = textSecondary
    val iconTint: Color get() = textSecondary
    val textMuted: Color get() = textTertiary
    val mutedText: Color get() = textTertiary
    val muted: Color get() = textTertiary
    val mutedInk: Color get() = textTertiary
    /**
     * Scales the tertiary alpha: in light() it is 0.48 × 0.6 = 0.288, and in dark(), where
     * tertiary is opaque, it is 1 × 0.6 = 0.6.
     */
    val quaternary: Color get() = textTertiary.copy(alpha = textTertiary.alpha * 0.6f)
    val inverseBackground: Color get() = textPrimary
    /**
     * Pairs with inverseBackground: the text color becomes the fill, and the opaque canvas becomes
     * the content drawn on it.
     */
    val onInverseBackground: Color get() = canvasOpaque
    /**
     * The scrim is a fixed half-transparent black in every palette and is not taken from any
     * token.
     */
    val scrim: Color get() = Color.Black.copy(alpha = 0.5f)
    val warning: Color get() = statusWarn
    val success: Color get() = statusGood
    val danger: Color get() = destructive
    val error: Color get() = destructive

    /** Returns the colors unchanged when [hex] is null or cannot be
     *  normalized. */
    public fun withAccentHex(hex: String?): DesktopColors {
        // A null hex returns the palette untouched, and so does a hex that normalizeHex rejects.
        hex ?: return this
        val normalized = app.renlevo.android.model.AccentPalette.normalizeHex(hex) ?: return this
        // The hex is adjusted for this palette's isDark before anything is derived, so the
        // gradient ends, the solid color and both on-accent colors all come from the adjusted
        // value.
        val adjusted = app.renlevo.android.model.ColorContrast
            .adjustHexColor(normalized, isDarkMode = isDark)
        // The pair fills accentStart and accentEnd in that order. accentPickedHex, by contrast,
        // keeps the normalized input rather than the adjusted value, and the resolved getters test
        // that stored value.
        val (startHex, endHex) = app.renlevo.android.model.AccentPalette.textAndBackground(adjusted)
        // Prefixing FF gives full alpha: a six-digit value such as 3366CC becomes 0xFF3366CC. It
        // is parsed as a Long because that number does not fit in an Int.
        val solidColor = Color(("FF" + adjusted).toLong(16))
        return copy(
            accentStart = Color(("FF" + startHex).toLong(16)),
            accentEnd = Color(("FF" + endHex).toLong(16)),
            accentSolid = solidColor,
            onAccent = if (app.renlevo.android.model.AccentPalette.isLightColor(adjusted)) {
                // Accents that isLightColor accepts get black content, and all other accents get
                // white.
                Color.Black
            } else {
                Color.White
            },
            whiteOnAccent = if (app.renlevo.android.model.ColorContrast.isHexLegibleOnWhite(adjusted)) {
                // whiteOnAccent is White only when the adjusted hex counts as legible on white;
                // otherwise it falls back to Black.
                Color.White
            } else {
                Color.Black
            },
            accentPickedHex = normalized,
        )
    }

    /**
     * The property and function readers below all return LocalColors.current, so they can only be
     * called during composition.
     */
    public companion object {
        /** The palette provided by [RenleVoDesktopTheme]; the same under every name below. */
        public val current: DesktopColors
            @Composable get() = LocalColors.current
        public val colors: DesktopColors
            @Composable get() = LocalColors.current
        public val value: DesktopColors
            @Composable get() = LocalColors.current
        public val palette: DesktopColors
            @Composable get() = LocalColors.current

        /**
         * This is the function form of the current property and returns the same value.
         */
        @Composable
        public fun current(): DesktopColors = LocalColors.current

        /**
         * A plain getColors would share its JVM signature with the getter of the colors property,
         * so it is emitted as readColors.
         */
        @JvmName("readColors")

        @Composable
        public fun getColors(): DesktopColors = LocalColors.current

        /**
         * Exposes app.renlevo.desktop.AppTheme through this companion under the same name.
         */
        public val AppTheme: app.renlevo.desktop.AppTheme = app.renlevo.desktop.AppTheme

        /** Palette with a black canvas and white text. */
        public fun light(): DesktopColors = DesktopColors(
            canvas = Color(0xFF000000),
            elevated = Color.White.copy(alpha = 0.04f),
            focused = Color.White.copy(alpha = 0.12f),
            inputBackground = Color.White.copy(alpha = 0.14f),
            textPrimary = Color(0xFFFFFFFF),
            textSecondary = Color.White.copy(alpha = 0.72f),
            textTertiary = Color.White.copy(alpha = 0.48f),
            accentStart = Color(0xFFFA243C),
            accentEnd = Color(0xFFFB9C2A),
            accentSolid = Color(0xFFFB9C2A),
            destructive = Color(0xFFFF4D4F),
            statusGood = Color(0xFF34C759),
            statusWarn = Color(0xFFFF9F0A),
            chrome = Color(0xFF1C1C1E),
            canvasOpaque = Color(0xFF000000),
            isDark = true,
        )

        /** Palette with a light canvas and dark text. */
        public fun dark(): DesktopColors = DesktopColors(
            canvas = Color(0xFFEFEFF4),
            elevated = Color(0xFFFFFFFF),
            focused = Color.Black.copy(alpha = 0.06f),
            inputBackground = Color.Black.copy(alpha = 0.05f),
            textPrimary = Color(0xFF1C1C1E),
            textSecondary = Color(0xFF4A4A4F),
            textTertiary = Color(0xFF6C6C71),
            accentStart = Color(0xFFFA243C),
            accentEnd = Color(0xFFFB9C2A),
            accentSolid = Color(0xFFFB9C2A),
            destructive = Color(0xFFD72C2C),
            statusGood = Color(0xFF2A9D45),
            statusWarn = Color(0xFFC77600),
            chrome = Color(0xFFF2F2F7),
            canvasOpaque = Color(0xFFEFEFF4),
            isDark = false,
        )
    }
}
