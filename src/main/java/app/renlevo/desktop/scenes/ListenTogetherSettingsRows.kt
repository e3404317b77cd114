/*
 * Renders the Listen Together section of the settings screen: a title, a row of action buttons
 * chosen from the controller's current session state, and a hint for guests. The joined and hosted
 * session flows are collected as Compose state, so the buttons switch when either session starts
 * or ends.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.link.ListenTogetherController
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme

@Composable
fun ListenTogetherSettingsRows(controller: ListenTogetherController? = ListenTogetherProvider.current()) {
    val colors = DesktopTheme.colors
    // Both stay null when no controller is available, which leads to the start and join buttons.
    val joinedSession = controller?.joinedSession?.collectAsState()?.value
    val hostedSession = controller?.hostedSession?.collectAsState()?.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Listen Together",
            color = colors.textPrimary,
            style = AppTypography.sectionTitle.copy(fontWeight = FontWeight.SemiBold)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A joined session wins over a hosted one; only the listening button shows then.
            if (joinedSession != null) {
                val hostInfo by joinedSession.hostInfo.collectAsState()
                val hostAddress by joinedSession.client.hostAddress.collectAsState()
                // Prefer the host's name; fall back to its address when the name is missing or empty.
                SettingsActionButton(
                    ListenTogetherMessages.listeningWithLabel(
                        hostInfo?.hostName?.takeIf { it.isNotEmpty() } ?: hostAddress
                    ),
                    onClick = { controller?.let(::goToSession) }
                )
            } else {
                // While hosting, the button opens the start screen rather than starting another
                // session.
                if (hostedSession != null) {
                    SettingsActionButton("Listen Together", onClick = ::goToStart)
                } else {
                    // With a null controller this click does nothing.
                    SettingsActionButton("Start Listen Together", onClick = { controller?.startHosting() })
                }
                // Offered whenever the user is not already joined.
                SettingsActionButton("Join Listen Together", onClick = ::goToJoin)
            }
        }
        SettingsHint(
            "Guests on the same Wi-Fi and server scan this code or type it in RenleVo. They can add songs; only you control playback.",
            colors.textSecondary
        )
    }
}
