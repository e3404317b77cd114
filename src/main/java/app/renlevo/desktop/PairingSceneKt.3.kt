package app.renlevo.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.scenes.ButtonVariant
import app.renlevo.desktop.scenes.RenleVoButton
import java.awt.Desktop
import java.net.URI

/** Primary call-to-action button. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    RenleVoButton(
        text = text,
        variant = ButtonVariant.PRIMARY,
        onClick = onClick,
        enabled = enabled,
    )
}

/** Clickable modifier without a press indication. */
@Composable
fun Modifier.onPress(onClick: () -> Unit): Modifier {
    // Remembered so the same interaction source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    return clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

@Composable
fun CopyFailureDetails(details: String) {
    val c = DesktopThemeColors.getColors()
    val clipboard = LocalClipboardManager.current
    // Keyed on details, so new details reset the row to its "Copy details" form.
    val copied = remember(details) { mutableStateOf(false) }
    // The callback is rebuilt only when the clipboard or details change; the copy call receives
    // the same state object the icon and label read.
    val copy = remember(clipboard, details, copied) {
        { copyToClipboard(clipboard, details, copied) }
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = copy)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (copied.value) Icons.Filled.Check else Icons.Outlined.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = c.resolvedAccentSolid,
        )
        Box(Modifier.size(5.dp))
        Text(
            text = if (copied.value) "Copied" else "Copy details",
            color = c.resolvedAccentSolid,
            style = AppTypography.caption,
        )
    }
}

private fun doNothing() = Unit

private fun openUrl(url: String) {
    // Any failure is swallowed: no desktop support, a malformed URI, or the browser failing to
    // launch leaves the caller with no error and no result.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

/**
 * Replaces only serverUrl; every other field keeps its current value.
 */
private fun emitTextUpdate(onFormUpdate: (PairingFormState) -> Unit, state: PairingFormState, url: String) = onFormUpdate(state.copy(serverUrl = url))

// Moves focus to the first requester when the flag is set, otherwise to the second.
private fun focusEither(
    primaryFocused: Boolean,
    primaryRequester: FocusRequester,
    secondaryRequester: FocusRequester,
) {
    (if (primaryFocused) primaryRequester else secondaryRequester).requestFocus()
}

/**
 * Replaces only localUrl; every other field keeps its current value.
 */
private fun emitOtherTextUpdate(onFormUpdate: (PairingFormState) -> Unit, state: PairingFormState, url: String) = onFormUpdate(state.copy(localUrl = url))

private fun requestFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
