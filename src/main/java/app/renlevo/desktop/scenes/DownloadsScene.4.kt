package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors

/**
 * An indeterminate transfer strip: a slim rail with a tracer segment
 * sweeping across it, restarting from the left on every cycle.
 */
@Composable
private fun IndeterminateTransferLine() {
    val colors = DesktopThemeColors.colors
    val transition = rememberInfiniteTransition()
    // BiasAlignment maps -1 and 1 to the rail's left and right ends, so ±1.4 carries the 30%
    // segment past both ends. Its left edge runs from -0.14 to 0.84 of the rail width (offset =
    // (bias + 1) / 2 × 0.70). RepeatMode.Restart then jumps it from the right end back to the
    // left.
    val sweepState = transition.animateFloat(
        initialValue = -1.4f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
    )
    // This clip also cuts off the overflowing segment, so part of it shows only at each end of a
    // cycle.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(AppShapes.Shapes.corner()))
            .background(colors.focused),
    ) {
        // The 0.30f width feeds the bias arithmetic above. Changing it changes how far past each
        // end the sweep runs.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.30f)
                .fillMaxHeight()
                .align(BiasAlignment(sweepState.value, 0f))
                .clip(RoundedCornerShape(AppShapes.Shapes.corner()))
                .background(colors.accentSolid),
        )
    }
}

/**
 * A row for an in-flight download: the download icon, the title on a single
 * line, and the indeterminate transfer strip directly beneath it.
 */
@Composable
private fun DownloadingRow(title: String) {
    val colors = DesktopThemeColors.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = Dimens.Spacing.medium(),
                vertical = 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.ArrowCircleDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.resolvedAccentSolid,
        )
        // The weight gives the column all the width after the icon, so the strip spans the rest of
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.xs05()),
        ) {
            Text(
                text = title,
                style = AppTypography.Typography.body(),
                color = colors.textPrimary,
                maxLines = 1,
            )
            // A tracer segment sweeping along a slim rail beneath the title.
            IndeterminateTransferLine()
        }
    }
}
