/*
 * Private helpers pair a compact clickable button with optional callback dispatch and with setting
 * up content descriptions for accessibility semantics.
 */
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

/**
 * Clicks go straight to onClick with no extra handling, and the colors are passed only to the
 * label.
 */
@Composable
private fun CompactMetaAction(onClick: () -> Unit, colors: DesktopColors) {
    IconLabelButton(onClick, CompactMetaIcon) { CompactMetaLabel(colors) }
}

/**
 * The selection callback is optional: when it is null, the value is dropped and nothing happens.
 */
private fun invokeIfSet(onSelect: ((String) -> Unit)?, value: String) {
    onSelect?.invoke(value)
}

// Sets no semantics properties.
private fun clearDescription(receiver: SemanticsPropertyReceiver) {
}

private fun describe(description: String, receiver: SemanticsPropertyReceiver) {
    // Assigning replaces any content description already set on this receiver, so the last call
    // wins.
    receiver.contentDescription = description
}
