package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import app.renlevo.android.model.ListToneMath
import app.renlevo.android.model.ListToneMath.ListTone
import app.renlevo.android.model.ColorContrast.Rgb
import app.renlevo.android.model.ListLayout.ListGeometry
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.LocalColors
import app.renlevo.desktop.LocalTransparentBackground

/**
 * The theme in effect outside [FilledPageToned], to revert to; null when not inside one.
 * See [EscapeFilledPageTone].
 */
val localPageTone = staticCompositionLocalOf<DesktopColors?> { null }

/**
 * The cover's average colour, or null without a URL or a cached bitmap. [size] is handed on to
 * the palette extraction.
 */
@Composable
fun rememberCoverAverage(url: String?, size: Double? = null): Rgb? {
    if (url == null) return null
    val bitmap = ArtworkCache.getCachedBitmap(url, 400)
    // The bitmap is a key too, so the average is recomputed once the cache delivers it instead of
    // staying null.
    return remember(url, bitmap, size) {
        bitmap?.let { ImagePaletteHelper.extractPalette(key = url, bitmap = it, size = size) }
    }
}

/**
 * The list's tone from the cover's bands, judged against the content's darkness and the reading
 * [veil]. [geometry] is the list's frame ([ListGeometry]), or null before a width is known.
 */
@Composable
fun rememberListTone(
    url: String?,
    geometry: ListGeometry?,
    contentIsDark: Boolean,
    veil: Double,
): ListTone? {
    // Without a geometry there is no aspect or ramp end to sample the bands with.
    if (url == null || geometry == null) return null
    val bitmap = ArtworkCache.getCachedBitmap(url, 400)
    return remember(url, bitmap, geometry, contentIsDark, veil) {
        val bands = bitmap?.let {
            ImagePaletteHelper.extractPaletteSummary(
                key = url,
                bitmap = it,
                coverAspect = geometry.aspect,
                rampEnd = geometry.computeRampEnd(),
            )
        }
        // This is still called with null bands while the bitmap is not cached.
        ListToneMath.computeListTone(
            bands = bands,
            contentIsDark = contentIsDark,
            readingVeil = veil,
            gradientRevealed = geometry.rampStart != null,
        )
    }
}

/**
 * Shows [content] unchanged unless [filled]. Otherwise the content gets a theme whose darkness
 * follows [tone], or the cover average of [url] under [veil] when there is no tone, while the
 * outer theme is kept in [localPageTone].
 */
@Composable
fun FilledPageToned(
    url: String?,
    filled: Boolean,
    veil: Double,
    size: Double? = null,
    tone: ListTone? = null,
    content: @Composable () -> Unit,
) {
    // Unfilled pages skip the cover lookup and keep the surrounding theme.
    if (!filled) {
        content()
        return
    }
    val outer = DesktopThemeColors.colors
    val average = rememberCoverAverage(url, size)
    // A supplied tone decides; the cover average is consulted only when tone is null.
    val isDark = if (tone != null) tone.contentIsDark else ListToneMath.isToneDark(average, outer.isDark, veil)
    // With the same darkness as outside, the outer theme is reused unchanged, canvas included.
    val toned = if (isDark == outer.isDark) outer else adjustTone(outer, isDark, LocalTransparentBackground.current)
    // The outer theme goes into localPageTone so EscapeFilledPageTone can restore it.
    CompositionLocalProvider(LocalColors provides toned, localPageTone provides outer, content = content)
}

/** The elevated surface unless [filled]; otherwise a white veil, fainter on dark themes. */
fun overlayColor(colors: DesktopColors, filled: Boolean): Color =
    if (!filled) colors.elevated
    else if (colors.isDark) Color.White.copy(alpha = 0.04f) else Color.White.copy(alpha = 0.18f)

/** Secondary text when [prominent], else tertiary text. */
fun contentColor(colors: DesktopColors, prominent: Boolean): Color =
    if (prominent) colors.textSecondary else colors.textTertiary

/**
 * A preset theme chosen by [isDark] that keeps [colors]' accents; with [transparent] its canvas
 * is transparent.
 */
fun adjustTone(
    colors: DesktopColors,
    isDark: Boolean,
    transparent: Boolean,
): DesktopColors {
    val base =
        if (isDark) DesktopColors.light() else DesktopColors.dark()

    val toneColors = base.copy(
        accentStart = colors.accentStart,
        accentEnd = colors.accentEnd,
        accentSolid = colors.accentSolid,
        onAccent = colors.onAccent,
        whiteOnAccent = colors.whiteOnAccent,
    )

    // Any user-picked interactive colour stays
    val wl = colors.accentPickedHex?.let { base.withAccentHex(it) } ?: toneColors

    // Only the canvas is cleared; every other colour of the chosen theme stays.
    return if (transparent) wl.copy(canvas = Color.Transparent) else wl
}

/** Shows [content] in the theme outside the enclosing [FilledPageToned], if there is one. */
@Composable
fun EscapeFilledPageTone(content: @Composable () -> Unit) {
    val colors = localPageTone.current
    if (colors == null) {
        content()
    } else {
        // localPageTone is reset to null so a nested EscapeFilledPageTone shows its content as is
        // rather than re-applying the same theme.
        CompositionLocalProvider(LocalColors provides colors, localPageTone provides null, content = content)
    }
}
