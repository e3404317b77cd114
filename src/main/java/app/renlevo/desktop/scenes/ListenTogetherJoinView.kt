/*
 * Shows a screen for joining a Listen Together session by entering, pasting or receiving a code.
 * The code, a joining flag and an error message live in remembered state, and both the automatic
 * launch and the Join button pass those same holders to submitJoin. The status and error captions
 * at the bottom are driven by that state.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.desktop.DesktopThemeColors

@Composable
fun JoinView(session: TogetherSession, initialCode: String) {
    val colors = DesktopThemeColors.current
    val clipboardManager = LocalClipboardManager.current
    // Keyed on initialCode, so a new code from outside replaces the field, while user edits
    // survive recomposition.
    val code = remember(initialCode) { mutableStateOf(initialCode) }
    val joining = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // A code handed in from outside (e.g. a scanned link) joins right away.
    LaunchedEffect(initialCode) {
        // An empty initialCode means manual entry, and the effect reruns only when initialCode
        // changes.
        if (initialCode.isNotEmpty()) {
            submitJoin(session, joining, code, error)
        }
    }

    Header("Join Listen Together")
    Caption("Enter the code shown on the host's screen, or scan its QR code. You will see the queue and can add songs from this server. Playback stays on the host.")
    FilterField(
        code.value,
        { code.value = it },
        "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX",
        modifier = Modifier.fillMaxWidth()
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LtButton("Paste") {
            // Paste replaces the whole field, and a clipboard with no text leaves the code
            // unchanged.
            clipboardManager.getText()?.let { code.value = it.text }
        }
        Spacer(Modifier.weight(1f))
        // Disabled while joining or while the code is blank, including whitespace-only, so a
        // pending join can't be started again from here.
        LtButton("Join", true, enabled = !joining.value && code.value.isNotBlank()) {
            submitJoin(session, joining, code, error)
        }
    }
    if (joining.value) {
        Caption("Looking for the host\u2026", colors.muted)
    }
    // A null error shows nothing.
    error.value?.let { message ->
        Caption(message)
    }
}
