package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.api.link.HostedSession
import app.renlevo.android.api.link.ListenTogetherSession
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import kotlinx.coroutines.flow.flowOf

// ── Transport gate ─────────────────────────────────────────────────────────
// Without an active Listen Together session the content is shown unchanged.
// While a session is active, a label naming the host is shown in its place.
// The host name comes from the host's device info when it is non-empty,
// otherwise from the host's settings.
@Composable
fun ListenTogetherTransportGate(
    session: TogetherSession? = ListenTogetherDefaults.session(),
    compact: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Passing a flow of one null when there is no session keeps collectAsState called on every
    // path. Starting from hostState's current value means an active session shows the label from
    // the first frame, not the content.
    val state = (session?.hostState ?: flowOf<ListenTogetherSession?>(null))
        .collectAsState(session?.hostState?.value).value
    if (state == null) {
        content()
        return
    }
    val colors = DesktopThemeColors.colors
    val hostInfo by state.hostInfoFlow().collectAsState()
    val hostSettings by state.getSettings().hintFlow().collectAsState()
    // An empty device name counts as missing, as does a null hostInfo, so either falls back to the
    // settings hint.
    val hostName = hostInfo?.name?.takeIf { it.isNotEmpty() } ?: hostSettings
    val label = ListenTogetherMessages.listeningWithLabel(hostName)
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.accentSolid.copy(alpha = 0.14f))
            .onPress(::openHome)
            .padding(horizontal = if (compact) 10.dp else 16.dp, vertical = if (compact) 5.dp else 10.dp)
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.People,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 14.dp else 18.dp),
            tint = colors.accentSolid,
        )
        Text(
            text = label,
            color = colors.accentSolid,
            style = AppTypography.label.copy(
                fontSize = if (compact) 12.sp else 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ── Hosting ────────────────────────────────────────────────────────────────
// Spoken description of the hosted session's code.
private fun SemanticsPropertyReceiver.describeCode(hosted: HostedSession) {
    contentDescription = "Code, " + hosted.invite.code
}

// Puts the hosted session's code on the clipboard and marks it as copied.
private fun copyCode(clipboard: ClipboardManager, hosted: HostedSession, copied: MutableState<Boolean>) {
    clipboard.setText(AnnotatedString(hosted.invite.code))
    // Nothing here sets the copied flag back to false.
    copied.value = true
}

private fun removeListener(session: TogetherSession, listener: HostedSession.Listener) {
    session.removeListener(listener.id)
}

// Leaves the session and closes every Listen Together screen.
private fun leaveSession(session: TogetherSession) {
    session.leave()
    ListenTogetherController.clear()
}
