/*
 * Renders a clickable card tile for a mix button: a tinted icon chip next to a one-line title and
 * an optional one-line subtitle. MixButtonTile picks one tint color and uses it for both the chip
 * background and the icon. The tint comes from the caller's accent or from the spec, through
 * tintColor and parseHexColor. iconFor maps the spec's glyph style to a Material icon.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brightness4
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.MixButtonSpec
import app.renlevo.android.model.MixStyle
import app.renlevo.android.model.PaletteGenerator
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * Card-style tile (icon chip + bold title + muted subtitle). Consumers wire
 * `onClick` themselves.
 */
@Composable
fun MixButtonTile(
    spec: MixButtonSpec,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    width: Dp = 240.dp,
    /** Caller-supplied accent color as a hex string. When non-null and the
     *  spec has no explicit tint (empty, or equal to its glyph's default
     *  tint), the tile tints to this accent. Null = use spec.tintHex/glyph. */
    accentHex: String? = null,
    onClick: () -> Unit,
) {
    // Theme colors are read once here and reused for the card surface, border and both text
    // colors.
    val app = DesktopThemeColors.getColors()
    // The caller's accent wins over the spec tint only when the spec doesn't
    // carry its own explicit hex.
    val effectiveTint = if (
        accentHex != null &&
        (spec.tintHex.isEmpty() || spec.tintHex == spec.glyph.defaultTint)
    ) {
        // OR-ing with 0xFF000000 sets the alpha byte to fully opaque, so the value from
        // getAccentColor is always drawn without transparency.
        Color(0xFF000000L or PaletteGenerator.getAccentColor(accentHex).toLong())
    } else {
        // Reached when there is no accent or the spec has its own explicit hex. For example, a
        // spec tint of "FF8800" on a glyph whose default differs keeps "FF8800" even if accentHex
        // is given.
        tintColor(spec)
    }
    // clip comes before background so the fill follows the rounded corners. onPress comes before
    // padding, so the 12.dp inset area also responds to clicks.
    Row(
        modifier = modifier
            .width(width)
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(app.elevated)
            .border(1.dp, app.focused, RoundedCornerShape(AppShapes.medium))
            .onPress(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip fills with the tint at 18% alpha while the icon uses the full tint. This keeps
        // the glyph readable against its own tinted backdrop.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(AppShapes.small))
                .background(effectiveTint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = iconFor(spec.glyph),
                contentDescription = null,
                tint = effectiveTint,
                modifier = Modifier.size(18.dp),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                color = app.textPrimary,
                style = AppTypography.titleStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With an empty subtitle only the title is laid out, so it centres vertically in the
            // row instead of leaving a blank line.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = app.textSecondary,
                    style = AppTypography.labelStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Resolves the spec's tint in three steps: spec.tintHex, then the glyph's default tint, then the
 * theme's secondary text color. An empty or malformed tintHex such as "12G45Z" falls to the glyph
 * default. If that also fails to parse, the theme color is used, so the function never returns
 * null.
 */
@Composable
private fun tintColor(spec: MixButtonSpec): Color {
    val hex = spec.tintHex.ifEmpty { spec.glyph.defaultTint }
    val parsed = parseHexColor(hex) ?: parseHexColor(spec.glyph.defaultTint)
    return parsed ?: DesktopThemeColors.getColors().textSecondary
}

private fun parseHexColor(s: String): Color? {
    // Only bare six-digit hex is accepted. "#1E90FF" (seven chars) and "FF1E90FF" (eight chars)
    // both return null, while "1E90FF" becomes opaque 0xFF1E90FF.
    if (s.length != 6) return null
    val v = s.toLongOrNull(16) ?: return null
    return Color(0xFF000000L or v)
}

/**
 * The when is an expression over MixStyle with no else branch, so each enum constant needs a
 * mapping here. Adding a new style will not compile until one is given.
 */
private fun iconFor(style: MixStyle): ImageVector = when (style) {
    MixStyle.SUNRISE -> Icons.Filled.WbTwilight
    MixStyle.SUN -> Icons.Filled.WbSunny
    MixStyle.SUNSET -> Icons.Filled.Brightness4
    MixStyle.MOON -> Icons.Filled.Nightlight
    MixStyle.SPARKLES -> Icons.Filled.AutoAwesome
    MixStyle.COMPASS -> Icons.Filled.Explore
    MixStyle.HEART -> Icons.Filled.Favorite
    MixStyle.STAR -> Icons.Filled.Star
    MixStyle.REPEAT -> Icons.Filled.Repeat
    MixStyle.RADIO -> Icons.Filled.Radio
    MixStyle.SHUFFLE -> Icons.Filled.Shuffle
    MixStyle.CLOCK -> Icons.Filled.Schedule
    MixStyle.GIFT -> Icons.Filled.CardGiftcard
    MixStyle.WAVEFORM -> Icons.Filled.GraphicEq
}
