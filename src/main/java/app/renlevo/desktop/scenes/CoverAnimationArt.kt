/*
 * Draws small pictures of the two cover transition kinds, and lays out a settings row that pairs a
 * label, an optional subtitle, such a picture and a switch. CoverAnimationArt reads the theme
 * colors during composition and passes them to drawAnimationArt, which places cards with
 * drawCoverCard and adds either motion arrows or a pointer glyph. animationDescription supplies
 * the matching caption for a kind and toggle state. clipCoverRotation is a standalone modifier
 * that limits drawing to a horizontal band of a given width.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import kotlin.math.cos

/**
 * Width factor for cards drawn with turned = false: cos(38°) ≈ 0.788 times 0.88 gives about 0.693
 * of the card extent.
 */
private val slantScale = cos(Math.toRadians(38.0)).toFloat() * 0.88f
/**
 * Height factor for cards drawn with turned = false; turned cards stay square.
 */
private val coverScale = 0.88f

/**
 * The when is an expression with no else branch, so it must cover every TransitionKind; a new kind
 * needs its own captions here.
 */
fun animationDescription(kind: TransitionKind, turned: Boolean): String =
    when (kind) {
        TransitionKind.SWIPE ->
            if (turned) "The cover turns as you drag it sideways." else "The cover slides without turning."
        TransitionKind.CHANGE ->
            if (turned) "A song that ends hands over with the same motion." else "The next cover just appears."
    }

@Composable
fun CoverAnimationArt(kind: TransitionKind) {
    val colors = DesktopThemeColors.colors
    // Colors are read here because the draw lambda is not a composable scope; at density 1 this
    // 84×44 canvas yields cards of about 29 px.
    Canvas(Modifier.width(84.dp).height(44.dp)) { drawAnimationArt(kind, colors, this) }
}

@Composable
fun LabeledToggleWithArt(
    artwork: @Composable () -> Unit,
    label: String,
    subtitle: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // Built once so the same Switch, described for accessibility by the label, can be placed in
    // either layout below.
    val toggle: @Composable () -> Unit = {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.semantics { contentDescription = label },
            colors = ActionButton.switchColors(),
        )
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Wide layout: text, artwork and toggle in one row; otherwise stacked rows.
        if (LayoutMetrics.instance.fitsMinWidth(maxWidth)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.medium),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing.tight),
                ) {
                    Text(label, style = AppTypography.typography.title, color = colors.textPrimary)
                    // In the wide layout a null subtitle adds no line, so the label alone is
                    // centred against the artwork and toggle.
                    if (subtitle != null) {
                        Text(subtitle, style = AppTypography.typography.subtitle, color = colors.textTertiary)
                    }
                }
                artwork()
                toggle()
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing.gap),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.medium),
                ) {
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        style = AppTypography.typography.title,
                        color = colors.textPrimary,
                    )
                    toggle()
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.medium),
                ) {
                    // The stacked layout always keeps this row, using empty text for a null
                    // subtitle, so the artwork still sits at the end under the toggle.
                    Text(
                        subtitle.orEmpty(),
                        modifier = Modifier.weight(1f),
                        style = AppTypography.typography.subtitle,
                        color = colors.textTertiary,
                    )
                    artwork()
                }
            }
        }
    }
}

// Clips horizontally to a width of `extra` centred on the content, leaving vertical space nearly unbounded.
fun Modifier.clipCoverRotation(extra: Dp): Modifier =
    this.then(
        Modifier.drawWithContent {
            val inset = extra.toPx()
            val width = size.width
            val height = size.height
            // Half of how far the clip reaches past each side. For example, width 100 and extra
            // 140 give 20, so the clip runs from -20 to 120; extra 60 gives -20, so the clip runs
            // from 20 to 80, inside the content.
            val horizontal = (inset - width) / 2f
            val left = -horizontal
            // The band spans 81 content heights in total, so content drawn far above or below the
            // node still shows.
            val top = -height * 40f
            val right = width + horizontal
            val bottom = height * 41f

            val outer = drawContext.size
            // Restore sits in finally so the clip is removed even if drawContent throws, and the
            // size captured before drawing is put back.
            drawContext.canvas.save()
            try {
                drawContext.transform.clipRect(
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom,
                    clipOp = ClipOp.Intersect,
                )
                drawContent()
            } finally {
                drawContext.canvas.restore()
                drawContext.size = outer
            }
        },
    )

private fun drawAnimationArt(kind: TransitionKind, colors: DesktopColors, scope: DrawScope) {
    val width = scope.size.width
    val height = scope.size.height
    // Card size and vertical centre come from the height alone, and width only sets horizontal
    // placement. At 44 px high, cards are 29.04 px with centres at y = 19.36.
    val coverSize = height * 0.66f
    val coverY = height * 0.44f
    when (kind) {
        TransitionKind.SWIPE -> {
            drawCoverCard(scope, x = width * 0.5f, y = coverY, extent = coverSize, turned = true, color = colors.resolvedAccentSolid)
            // Side cards sit 0.86 × coverSize from the centre. Their half width (about 0.347) plus
            // the centre card's half width (0.5) is about 0.847, which leaves a gap of about 1.3%
            // of coverSize.
            drawCoverCard(scope, x = width * 0.5f - coverSize * 0.86f, y = coverY, extent = coverSize, turned = false, color = colors.focused)
            drawCoverCard(scope, x = width * 0.5f + coverSize * 0.86f, y = coverY, extent = coverSize, turned = false, color = colors.focused)
            drawMotionLines(scope, centerX = width * 0.5f, centerY = height * 0.9f, extent = coverSize * 0.5f, color = colors.textTertiary)
        }
        TransitionKind.CHANGE -> {
            // The faded card is drawn first, so the opaque accent card paints over their overlap.
            // At 84 px wide the centres are 21.84 apart, while the half widths sum to about 24.6.
            drawCoverCard(scope, x = width * 0.36f, y = coverY, extent = coverSize, turned = false, color = colors.focused, alpha = 0.55f)
            drawCoverCard(scope, x = width * 0.62f, y = coverY, extent = coverSize, turned = true, color = colors.resolvedAccentSolid)
            drawPointer(scope, centerX = width * 0.5f, centerY = height * 0.9f, extent = height * 0.1f, color = colors.textTertiary)
        }
    }
}

private fun drawCoverCard(
    scope: DrawScope,
    x: Float,
    y: Float,
    extent: Float,
    turned: Boolean,
    color: Color,
    alpha: Float = 1f,
) {
    // A turned card is a square of side extent. Otherwise it is about 0.693 × extent wide and 0.88
    // × extent high; either way it is centred on (x, y).
    val cardWidth = if (turned) extent else extent * slantScale
    val cardHeight = if (turned) extent else extent * coverScale
    val left = x - cardWidth / 2f
    val top = y - cardHeight / 2f
    scope.drawRoundRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(cardWidth, cardHeight),
        cornerRadius = CornerRadius(extent * 0.14f),
        alpha = alpha,
    )
}

// Two horizontal strokes with arrow heads pointing outward on both ends.
private fun drawMotionLines(scope: DrawScope, centerX: Float, centerY: Float, extent: Float, color: Color) {
    // Both strokes stop arm short of the centre and leave a gap of 2 × arm. Each arrow head is two
    // strokes that run inward by arm from the outer tip, one up and one down.
    val reach = extent * 0.9f
    val arm = extent * 0.22f
    val weight = extent * 0.09f
    scope.drawLine(color, Offset(centerX - reach, centerY), Offset(centerX - arm, centerY), weight)
    scope.drawLine(color, Offset(centerX + arm, centerY), Offset(centerX + reach, centerY), weight)
    scope.drawLine(color, Offset(centerX - reach, centerY), Offset(centerX - reach + arm, centerY - arm), weight)
    scope.drawLine(color, Offset(centerX - reach, centerY), Offset(centerX - reach + arm, centerY + arm), weight)
    scope.drawLine(color, Offset(centerX + reach, centerY), Offset(centerX + reach - arm, centerY - arm), weight)
    scope.drawLine(color, Offset(centerX + reach, centerY), Offset(centerX + reach - arm, centerY + arm), weight)
}

private fun drawPointer(scope: DrawScope, centerX: Float, centerY: Float, extent: Float, color: Color) {
    // A filled circle of radius extent sits left of and below the centre. A vertical stroke rises
    // from near its right edge to 1.5 × extent above the centre. On a 44 px canvas, extent is 4.4
    // and the stroke is about 1.6 px wide.
    scope.drawCircle(color = color, radius = extent, center = Offset(centerX - extent * 0.6f, centerY + extent * 0.4f))
    scope.drawLine(
        color = color,
        start = Offset(centerX + extent * 0.35f, centerY + extent * 0.4f),
        end = Offset(centerX + extent * 0.35f, centerY - extent * 1.5f),
        strokeWidth = extent * 0.36f,
    )
}
