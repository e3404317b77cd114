/*
 * Compose building blocks for the Listen Together screens: a title row, a pill button whose
 * colours follow its flags, caption and section labels, and lowercase wrappers that forward to
 * them. Two join helpers pass a typed code or invite to TogetherSession.joinAsync and write the
 * outcome back into caller-owned MutableState values. The join-screen helper also moves
 * ListenTogetherController to the Guest state on success. The transport gate watches the session's
 * hostState and, while a host is present, shows a "listening with" pill in place of the playback
 * controls; the pill opens the guest view.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.android.api.link.TogetherSession
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.api.link.Destination
import kotlinx.coroutines.flow.flowOf
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.renlevo.android.api.link.ListenTogetherSession

// Title row with a trailing "Done" button.
@Composable
fun Header(title: String) {
    val colors = DesktopThemeColors.current()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = colors.textPrimary, style = AppTypography.titleStyle().copy(fontSize = 20.sp), modifier = Modifier.weight(1f))
        // The lambda is remembered so the same onClick instance is passed on every recomposition;
        // pressing Done clears the controller state.
        LtButton("Done", onClick = remember { { ListenTogetherController.clear() } })
    }
}

/**
 * Only the primary flag changes the background; text colour is chosen in a fixed order. A disabled
 * button gets the tertiary colour even if primary. If both primary and destructive are true,
 * primary wins and the text uses onAccent.
 */
@Composable
fun LtButton(
    label: String,
    primary: Boolean = false,
    destructive: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.current()
    val base = Modifier
        .clip(RoundedCornerShape(AppShapes.cornerRadius()))
        .background(if (primary) colors.accentSolid else colors.focused)
    // A disabled button gets no press handler at all, so presses on it do nothing rather than
    // being filtered later.
    val tapped = if (enabled) base.onPress(onClick = onClick) else base
    Box(modifier = tapped.padding(horizontal = 14.dp, vertical = 7.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            color = when {
                !enabled -> colors.textTertiary
                primary -> colors.onAccent
                destructive -> colors.destructive
                else -> colors.accentSolid
            },
            style = AppTypography.buttonStyle(),
        )
    }
}

@Composable
fun Caption(text: String, color: Color = DesktopThemeColors.current().textSecondary) {
    Text(text, color = color, style = AppTypography.captionStyle())
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        color = DesktopThemeColors.current().textTertiary,
        style = AppTypography.captionStyle().copy(fontWeight = FontWeight.SemiBold),
    )
}

// The host page's names for the pieces above.
@Composable
fun header(title: String) = Header(title)

/**
 * A null text is shown as an empty caption instead of being rejected.
 */
@Composable
fun caption(text: String?, color: Color = DesktopThemeColors.current().textSecondary) = Caption(text.orEmpty(), color)

@Composable
fun sectionLabel(text: String) = SectionLabel(text)

/**
 * The danger flag maps to destructive, and this overload never produces a primary button.
 */
@Composable
fun ltButton(label: String, danger: Boolean = false, onClick: () -> Unit) = LtButton(label, destructive = danger, onClick = onClick)

// A button's look: the plain one, neither primary nor destructive, is [ltNeutralButtonColors].
data class LtButtonColors(val primary: Boolean = false, val destructive: Boolean = false)

fun ltNeutralButtonColors() = LtButtonColors()

/**
 * Passing ltNeutralButtonColors() here gives the same button as LtButton with both flags false.
 */
@Composable
fun ltButton(label: String, colors: LtButtonColors, onClick: () -> Unit) = LtButton(label, colors.primary, colors.destructive, onClick = onClick)

// The landing page's invite field and its Join.
@Composable
fun AppInput(value: String, onValueChange: (String) -> Unit, placeholder: String) = FilterField(value, onValueChange, placeholder, modifier = Modifier.fillMaxWidth())

@Composable
fun PrimaryButton(label: String, onClick: () -> Unit) = LtButton(label, primary = true, onClick = onClick)

// A guest's device, by the kind it joined with.
fun guestDeviceIcon(kind: String) = deviceIcon(kind)

// Copy Code: the hosted session's code on the clipboard, then [onCopied] told.
fun copyInviteCode(clipboard: ClipboardManager, session: ListenTogetherSession, onCopied: (Boolean) -> Unit) {
    // The clipboard gets whatever toGroupedText() returns for the local user. onCopied is then
    // always called with true, because no outcome of setText is checked.
    clipboard.setText(AnnotatedString(session.localUser.toGroupedText()))
    onCopied(true)
}

// ── Joining ────────────────────────────────────────────────────────────────
// Ignores the result once the join screen is no longer shown.
private fun onJoinResult(
    joining: MutableState<Boolean>,
    error: MutableState<String?>,
    result: TogetherSession.JoinResult,
) {
    // joining is cleared before the state check, so an ignored late result still re-enables the
    // Join button.
    joining.value = false
    // If the user has left the join screen, the result is dropped and neither the state nor the
    // error is touched.
    if (ListenTogetherController.state.value !is ListenTogetherController.ListenTogetherState.Join) {
        return
    }
    if (result == TogetherSession.JoinResult.Joined) {
        ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Guest)
    } else {
        // Every result other than Joined is turned into a message through joinErrorMessage.
        error.value = ListenTogetherMessages.joinErrorMessage(result)
    }
}

// Starts a join with the entered code unless one is already running or the code is blank.
fun submitJoin(
    session: TogetherSession?,
    joining: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String?>,
) {
    // A code of only spaces counts as blank, so nothing starts. Setting joining to true before the
    // call makes a second press ignored while a join is in flight.
    if (!joining.value && session != null && !code.value.isBlank()) {
        error.value = null
        joining.value = true
        // The result arrives later, in the callback, which hands it to onJoinResult along with the
        // same state holders.
        session.joinAsync(code.value) { result -> onJoinResult(joining, error, result) }
    }
}

// Joins with the invite typed in [invite] (a link or a code): the joined host's name goes to
// [joinedName], or why it failed to [error].
fun submitInvite(
    session: TogetherSession,
    invite: MutableState<String>,
    error: MutableState<String>,
    joinedName: MutableState<String>,
) {
    // Unlike submitJoin, there is no in-flight guard here, so repeated submits each start their
    // own join.
    if (invite.value.isBlank()) return
    error.value = ""
    // The invite is trimmed before joining, but the blank check above runs on the untrimmed value.
    // On success, joinedName is taken from the current host name, or empty if hostState holds no
    // host.
    session.joinAsync(invite.value.trim()) { result ->
        if (result == TogetherSession.JoinResult.Joined) joinedName.value = session.hostState.value?.name.orEmpty()
        else error.value = ListenTogetherMessages.joinErrorMessage(result).orEmpty()
    }
}

// ── Transport gate ─────────────────────────────────────────────────────────
// Without a joined Listen Together host the content is shown unchanged.
// While joined as a guest, a label naming the host is shown in its place:
// only the host controls playback. A press opens the guest's view.
@Composable
fun ListenTogetherTransportGate(
    session: TogetherSession? = ListenTogetherProvider.current(),
    compact: Boolean = false,
    content: @Composable () -> Unit,
) {
    // With no session, a one-value flow of null is collected instead, so collectAsState is always
    // called. Its initial value is the current hostState, so the first frame already reflects an
    // existing host.
    val state = (session?.hostState ?: flowOf<Destination?>(null))
        .collectAsState(session?.hostState?.value).value
    // No host means no gate: the caller's content is composed unchanged.
    if (state == null) {
        content()
        return
    }
    val colors = DesktopThemeColors.colors
    val label = ListenTogetherMessages.listeningWithLabel(state.name)
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.accentSolid.copy(alpha = 0.14f))
            .onPress { ListenTogetherController.setState(ListenTogetherController.ListenTogetherState.Guest) }
            .padding(horizontal = if (compact) 10.dp else 16.dp, vertical = if (compact) 5.dp else 10.dp)
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact mode shrinks everything: a 14 dp icon instead of 18 dp, 12 sp text instead of 15
        // sp, and less padding.
        Icon(
            Icons.Filled.People,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 14.dp else 18.dp),
            tint = colors.accentSolid,
        )
        // The label stays on one line, so a long host name is ellipsized instead of wrapping.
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
