package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ArtistLink
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.LocalDesktopFlag

@Composable
private fun CompactMetaAction(onClick: () -> Unit, colors: DesktopColors) {
    IconLabelButton(onClick, CompactMetaIcon) { CompactMetaLabel(colors) }
}

/**
 * A null handler makes this a no-op; otherwise the value is passed on unchanged.
 */
private fun invokeIfSet(onSelect: ((String) -> Unit)?, value: String) {
    onSelect?.invoke(value)
}

// One line of metadata: primary and secondary text, separated by a dot when both are present.
// Each part is a clickable link when it has a click handler, plain text otherwise.
@Composable
private fun MetaLineRow(
    primary: String,
    onPrimaryClick: (() -> Unit)?,
    style: TextStyle,
    colors: DesktopColors,
    secondary: String,
    onSecondaryClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().withFlag(LocalDesktopFlag.current),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty primary is skipped even when it has a click handler, so no empty link is drawn.
        if (primary.isNotEmpty()) {
            if (onPrimaryClick != null) {
                ArtistLink(primary, style, colors.textPrimary, onClick = onPrimaryClick)
            } else {
                Text(primary, color = colors.textPrimary, maxLines = 1, style = style)
            }
        }
        // With an empty primary the row shows only the secondary text and no leading dot; an empty
        // secondary likewise leaves no trailing dot.
        if (primary.isNotEmpty() && secondary.isNotEmpty()) {
            // The separator uses the muted colour, while both parts use the primary colour whether
            // linked or not.
            Text("\u00b7", color = colors.textMuted, maxLines = 1, style = style)
        }
        if (secondary.isNotEmpty()) {
            if (onSecondaryClick != null) {
                ArtistLink(secondary, style, colors.textPrimary, onClick = onSecondaryClick)
            } else {
                Text(secondary, color = colors.textPrimary, maxLines = 1, style = style)
            }
        }
    }
}

// Sets no semantics properties.
private fun clearDescription(receiver: SemanticsPropertyReceiver) {
}

/**
 * Overwrites any content description already set through this receiver.
 */
private fun describe(description: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = description
}
