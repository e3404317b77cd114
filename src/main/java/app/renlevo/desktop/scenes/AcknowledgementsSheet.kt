/*
 * Shows a modal sheet over a dimmed backdrop that lists each entry from
 * AcknowledgementRegistry.all() with its license notice. AcknowledgementsSheet handles dismissal:
 * Escape, a press on the backdrop and the Close button all call onClose. Each entry is drawn by
 * AcknowledgementCard. When onLicenseSelected is non-null, the entry's name becomes pressable and
 * passes that name back to the caller. Focus is requested once on first composition so that key
 * events reach the sheet's preview handler.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

@Composable
fun AcknowledgementsSheet(
    onLicenseSelected: ((String) -> Unit)?,
    onClose: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so this runs only once per time the sheet enters composition. requestFocus
    // can throw if the requester is not yet attached. runCatching swallows that failure, leaving
    // the sheet unfocused, and Escape then does nothing until focus lands on it some other way.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // The backdrop must be focusable and hold the focus requester, otherwise the Escape handler
    // below never receives key events.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.50f))
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) { onClose(); true } else false
            }
            // a press on the dimmed backdrop closes the sheet
            .onPress(onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is a fixed 640 dp wide and 86% of the available height. The shadow comes
        // before the clip so it is drawn outside the rounded edge instead of being cut off by it.
        Column(
            modifier = Modifier
                .width(640.dp)
                .fillMaxHeight(0.86f)
                .shadow(24.dp, RoundedCornerShape(AppShapes.radiusLarge))
                .clip(RoundedCornerShape(AppShapes.radiusLarge))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.radiusLarge))
                .onPress { /* swallow */ },
        ) {
            // weight(1f) gives the list only the height left after the divider and the footer row.
            // Long license texts then scroll inside the list while Close stays in view.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(Dimens.spacingLarge),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacingLarge),
            ) {
                item {
                    Text(
                        "Acknowledgements",
                        color = colors.textPrimary,
                        style = AppTypography.headline,
                    )
                }
                item {
                    Text(
                        "These open-source components ship inside RenleVo. We reproduce their license notices here as required.",
                        color = colors.textSecondary,
                        style = AppTypography.body,
                    )
                }
                // Entry ids serve as LazyColumn keys, so they must be unique; duplicate keys make
                // LazyColumn throw at runtime.
                items(
                    items = AcknowledgementRegistry.all(),
                    key = { it.id },
                ) { ack ->
                    AcknowledgementCard(ack, onSelect = onLicenseSelected)
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.focused))
            Row(
                modifier = Modifier.fillMaxWidth().padding(Dimens.spacingMedium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted spacer takes the free width and pushes the Close button to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // Clip and background come before onPress and padding, so the rounded fill and the
                // pressable area both include the padding.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.radiusSmall))
                        .background(colors.focused)
                        .onPress(onClose)
                        .padding(horizontal = Dimens.spacingLarge, vertical = 8.dp),
                ) {
                    Text("Close", color = colors.textPrimary, style = AppTypography.label)
                }
            }
        }
    }
}

/**
 * Lays out one entry as a vertical stack: id, name, author, version, then the full license text.
 */
@Composable
private fun AcknowledgementCard(ack: Acknowledgement, onSelect: ((String) -> Unit)?) {
    val colors = DesktopThemeColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.radiusMedium))
            .background(colors.elevated)
            .padding(Dimens.spacingMedium),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        Text(ack.id, color = colors.textPrimary, style = AppTypography.label)
        // Only the name is interactive. It uses the accent colour and handles presses only when
        // onSelect is non-null; otherwise it is dimmed to tertiary. The callback receives the
        // name, not the id.
        Text(
            ack.name,
            color = if (onSelect != null) colors.resolvedAccentSolid else colors.textTertiary,
            style = AppTypography.body,
            modifier = if (onSelect != null) Modifier.onPress { onSelect(ack.name) } else Modifier,
        )
        Text(ack.author, color = colors.textSecondary, style = AppTypography.body)
        Text(ack.version, color = colors.textSecondary, style = AppTypography.body)
        // A monospace font keeps the column alignment of the license notice's plain-text layout.
        Text(
            ack.licenseText,
            color = colors.textPrimary,
            style = AppTypography.body.copy(fontFamily = FontFamily.Monospace),
        )
    }
}
