package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.ProvideFittedArtworkSlot
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.getIsCompactLocal
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rememberFittedArtworkSlot

/**
 * Hover-lift card: a column whose tile receives a shape clip, a soft drop shadow, and a gentle 1.03×
 * lift with deepened shadow + highlighted border on hover. While hovered, optional play/shuffle
 * buttons appear over a darkening gradient at the bottom of the tile.
 *
 * @param boxContent   the tile content (set inside a [Box]).
 * @param columnContent content shown under the tile.
 */
@Composable
fun HoverLiftCard(
    modifier: Modifier = Modifier,
    radius: Dp = AppShapes.Shapes.cardRadius(),
    onClick: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
    onShuffle: (() -> Unit)? = null,
    clipToShape: Boolean = true,
    contentModifier: Modifier = Modifier,
    backgroundColor: Color? = null,
    useArtworkShape: Boolean = false,
    boxContent: @Composable BoxScope.() -> Unit,
    columnContent: @Composable ColumnScope.() -> Unit = {},
) {
    val colors = DesktopThemeColors.getColors()
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val liftScale by animateFloatAsState(if (hovered) 1.03f else 1.0f)
    // In compact mode the target scale is applied directly instead of the animated one.
    val compact = getIsCompactLocal().current
    // Scale changes only drawing, not layout: a 200dp-wide card draws 206dp wide when hovered
    // without moving its neighbours.
    val scale = if (compact) (if (hovered) 1.03f else 1.0f) else liftScale
    val fittedSlot = rememberFittedArtworkSlot()
    val shape: Shape = if (useArtworkShape) fittedSlot.createShape(radius) else RoundedCornerShape(radius)
    // Without onClick no press handler is added.
    val pressClick = if (onClick != null) Modifier.onPress(onClick) else Modifier
    // onPress is the tap handler.
    Column(
        modifier = modifier.scale(scale).hoverable(source).then(pressClick),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = contentModifier
                .drawWithDefaultContent()
                .shadow(if (hovered) 10.dp else 3.dp, shape)
                .then(if (clipToShape) Modifier.clip(shape) else Modifier)
                .then(if (backgroundColor != null) Modifier.background(backgroundColor) else Modifier)
                .border(1.dp, if (hovered) colors.focused else colors.elevated, shape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content gets the same slot whose createShape builds the tile shape when
            // useArtworkShape is set.
            ProvideFittedArtworkSlot(fittedSlot) { boxContent() }
            // The overlay appears only while hovered and only when there is at least one action,
            // so a card with neither action never darkens.
            if (hovered && (onPlay != null || onShuffle != null)) {
                // Children of a Box draw in order, so the gradient darkens the tile content drawn
                // above it and the Row that follows sits on top of the gradient.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f)))))
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onShuffle != null) HoverActionPill(Icons.Filled.Shuffle, "Shuffle", Color.White.copy(alpha = 0.20f), Color.White, onShuffle)
                    else Box(Modifier)
                    if (onPlay != null) HoverActionPill(Icons.Filled.PlayArrow, "Play", colors.resolvedAccentSolid, colors.onAccent, onPlay)
                    else Box(Modifier)
                }
            }
        }
        // Column content sits outside the tile, so it is never clipped, shadowed, bordered or
        // covered by the overlay, yet it still scales with the card.
        columnContent()
    }
}

/** The per-item hover "lift" for a row-list item — the same gentle 1.03× scale that [HoverLiftCard]
 *  uses, applied as a Modifier chain that also tracks hover on the item itself. */
@Composable
fun Modifier.hoverRowLift(): Modifier {
    // Every call gets its own remembered source, so each row item tracks its own hover state
    // across recompositions.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val liftScale by animateFloatAsState(if (hovered) 1.03f else 1.0f)
    // Compact: target scale without animation (see HoverLiftCard).
    val compact = getIsCompactLocal().current
    val scale = if (compact) (if (hovered) 1.03f else 1.0f) else liftScale
    return this.scale(scale).hoverable(source)
}

/** A small round play/shuffle button on the artwork's hover overlay: a shadowed circle that grows
 *  slightly on hover. */
@Composable
private fun HoverActionPill(
    icon: ImageVector,
    description: String,
    container: Color,
    tint: Color,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // The button scales on top of the card's lift, so a hovered button inside a hovered card draws
    // at 1.03 × 1.08 ≈ 1.11×, about 37.8dp for its 34dp size.
    val liftScale by animateFloatAsState(if (hovered) 1.08f else 1.0f)
    val compact = getIsCompactLocal().current
    val scale = if (compact) (if (hovered) 1.08f else 1.0f) else liftScale
    Box(
        modifier = Modifier
            .scale(scale)
            .size(34.dp)
            .shadow(6.dp, CircleShape)
            .clip(CircleShape)
            .background(container)
            .hoverable(source)
            .onPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp), tint = tint)
    }
}
