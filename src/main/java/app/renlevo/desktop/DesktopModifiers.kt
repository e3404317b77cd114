package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Names the element for screen readers. */
fun Modifier.withContentDescription(description: String): Modifier =
    semantics { contentDescription = description }

/** A control without a label of its own: clickable, with the hand cursor. */
fun Modifier.withContentDescription(onClick: () -> Unit): Modifier = desktopClickable(onClick)

/** Draws the element's own content, unchanged; a hook other draw modifiers chain after. */
fun Modifier.drawWithDefaultContent(): Modifier = drawWithContent { drawContent() }

/** Clickable with the hand cursor a desktop pointer shows over links and buttons. */
fun Modifier.desktopClickable(onClick: () -> Unit): Modifier =
    pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick)

/**
 * The dialog and sheet action button: accent fill with [DesktopColors.onAccent] text when
 * [primary], the input fill otherwise; dimmed and inert when not [enabled].
 */
@Composable
fun primaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    primary: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val colors = LocalColors.current
    val fill = if (primary) colors.accentSolid else colors.inputBackground
    val ink = if (primary) colors.onAccent else colors.textPrimary
    Text(
        text,
        color = if (enabled) ink else ink.copy(alpha = 0.5f),
        style = AppTypography.button,
        modifier = modifier
            .clip(RoundedCornerShape(AppShapes.button))
            .background(if (enabled) fill else fill.copy(alpha = fill.alpha * 0.4f))
            .then(if (enabled) Modifier.desktopClickable(onClick) else Modifier)
            .padding(horizontal = Dimens.buttonHorizontal, vertical = 8.dp),
    )
}

/** Clickable modifier without a press indication. */
@Composable
fun Modifier.onPress(onClick: () -> Unit): Modifier {
    // Remembered so the same interaction source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    return clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

/** [onPress] in the form that takes the modifier first. */
@Composable
@JvmName("onPressOf")
fun onPress(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.onPress(onClick)

/** A grid tile's click: the hand cursor over the whole tile. */
fun Modifier.tileClickable(onClick: () -> Unit): Modifier = desktopClickable(onClick)
