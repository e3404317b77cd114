package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/*
 * The centred downloads message, with an icon, a primary line, an optional
 * secondary line and an optional action.
 */
@Composable
private fun DownloadsMessage(
    message: String,
    subtitle: String?,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 400.dp).padding(Dimens.Spacing.space5),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.space4),
        ) {
            // The icon has no content description because the message text carries the meaning.
            Icon(
                Icons.Filled.ArrowCircleDown, contentDescription = null,
                modifier = Modifier.size(40.dp), tint = colors.textTertiary,
            )
            Text(
                text = message, color = colors.textPrimary,
                style = AppTypography.body, textAlign = TextAlign.Center,
            )
            // A null subtitle adds no child, so the column leaves no extra gap for it.
            subtitle?.let {
                Text(
                    text = it, color = colors.textSecondary,
                    style = AppTypography.caption, textAlign = TextAlign.Center,
                )
            }
            // The button is drawn only when both a label and a handler are given; a label with no
            // handler shows nothing.
            if (actionLabel != null && onAction != null) {
                // This gap adds to the column's own spacing, so the button sits further below the
                // text than the lines sit from each other.
                Spacer(Modifier.size(Dimens.Spacing.space2))
                // Clip comes before background so the fill takes the rounded shape, and padding
                // comes after both so the fill covers the padded area too.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(AppShapes.radius4))
                        .background(colors.accentSolid)
                        .onPress(onAction)
                        .padding(horizontal = Dimens.Spacing.space5, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = actionLabel, color = colors.onAccent,
                        style = AppTypography.small,
                    )
                }
            }
        }
    }
}
