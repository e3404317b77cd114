/*
 * Compose UI for picking another device on the network to play on and for showing which device is
 * in use. ConnectPlayOnSection holds the session and lists `session.peers`, with one
 * ConnectPeerRow per peer. Each row reads the selected key, the busy key and the per-peer
 * remote-state map from the RemoteSession, and starts a selection when pressed. Once that peer's
 * link is Connected and it has controller state, the row also shows a volume slider. ConnectChip
 * and connectRemoteName read the same selected key and map to show the chosen peer, while
 * ConnectEdgeLine and ConnectOnLabel draw from a string the caller passes in.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.TabletMac
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.link.RemoteLinkSession
import app.renlevo.android.api.link.RemoteSession
import app.renlevo.android.api.peer.SendToPeer
import app.renlevo.android.model.connect.StateMapper
import app.renlevo.android.model.connect.WidgetLayout
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.playback.StatusText
import kotlinx.coroutines.flow.flowOf

/**
 * Calls `updateHold(true)` on entering composition and `updateHold(false)` on dispose, but only
 * when observing a non-null session. The effect is keyed on both arguments, so changing either one
 * first releases the old hold before the new effect runs.
 */
@Composable
fun rememberConnectObserving(session: RemoteSession?, observe: Boolean) {
    DisposableEffect(session, observe) {
        if (observe && session != null) session.updateHold(true)
        onDispose { if (observe && session != null) session.updateHold(false) }
    }
    // With no session, a one-value flow is collected instead, so `collectAsState` is called
    // whether or not a session exists.
    val events = session?.events ?: flowOf(Unit)
    // Reading the value keeps this scope subscribed to session events.
    events.collectAsState(Unit).value
}

/**
 * Unknown kinds, including an empty string, get the generic computer icon, and both Android kinds
 * share the phone icon.
 */
fun deviceIcon(kind: String): ImageVector = when (kind) {
    "mac" -> Icons.Filled.LaptopMac
    "ipad" -> Icons.Filled.TabletMac
    "iphone" -> Icons.Filled.PhoneIphone
    "android", "androidtv" -> Icons.Filled.PhoneAndroid
    "appletv" -> Icons.Filled.Tv
    else -> Icons.Filled.Computer
}

@Composable
fun ConnectPlayOnSection(session: RemoteSession, onConnected: () -> Unit) {
    val c = DesktopThemeColors.colors
    // Holds and observes the session for as long as this section is composed, and recomposes
    // whenever the peer list changes.
    rememberConnectObserving(session, true)
    val peers = session.peers.collectAsState().value

    Text(
        "Play on",
        color = c.textTertiary,
        style = AppTypography.bodySmall().copy(fontWeight = FontWeight.SemiBold),
        modifier = Modifier.padding(start = Dimens.Spacing.medium, top = Dimens.Spacing.medium),
    )
    // An empty peer list shows a placeholder line instead of rows.
    if (peers.isEmpty()) {
        Text(
            "No other RenleVo found",
            color = c.textSecondary,
            style = AppTypography.bodyMedium(),
            modifier = Modifier.padding(horizontal = Dimens.Spacing.medium, vertical = 8.dp),
        )
    } else {
        peers.forEach { peer ->
            ConnectPeerRow(session, peer, onConnected)
        }
    }
    Text(
        "Only a RenleVo that is open or playing on this network shows up here.",
        color = c.textTertiary,
        style = AppTypography.bodySmall(),
        modifier = Modifier.padding(start = Dimens.Spacing.medium, end = Dimens.Spacing.medium, bottom = Dimens.Spacing.small),
    )
}

/**
 * One selectable row per peer, plus a volume row shown only when that peer is connected.
 */
@Composable
private fun ConnectPeerRow(session: RemoteSession, peer: SendToPeer, onConnected: () -> Unit) {
    val c = DesktopThemeColors.colors
    val selectedPeerId = session.selectedKeyFlow.collectAsState().value
    val connectingPeerId = session.busyFlow.collectAsState().value
    // This is null when the remote-state map has no entry for this peer. In that case the name
    // falls back to `peer.name` and no slider is shown.
    val ctx = session.remoteStatesFlow.collectAsState().value[peer.id]
    val isSelected = selectedPeerId == peer.id
    val isConnecting = connectingPeerId == peer.id

    Column {
        val rowModifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.medium))
        // A row accepts presses only while no connection is in progress and the peer is not
        // already selected. For example, while peer A is connecting, pressing peer B does nothing.
        // `onConnected` runs only when `selectPeer` reports `true`.
        val rowMod = if (connectingPeerId == null && !isSelected) {
            rowModifier.onPress { session.selectPeer(peer) { if (it) onConnected() } }
        } else rowModifier

        Row(
            modifier = rowMod.padding(horizontal = Dimens.Spacing.medium, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
        ) {
            Icon(
                deviceIcon(peer.kind),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isSelected) c.resolvedAccentSolid else c.textSecondary,
            )
            Column(modifier = Modifier.weight(1f)) {
                // Shows the peer's status text when the state has one, and otherwise `peer.name`.
                val statusText = (ctx?.statusText)?.collectAsState()?.value
                Text(
                    statusText ?: peer.name,
                    color = c.textPrimary,
                    style = AppTypography.bodyMedium().copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis,
                )
                Text(
                    StatusText.describeStatus(session.buildStatus(peer)),
                    color = c.textTertiary,
                    style = AppTypography.bodySmall(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            when {
                // The connecting spinner wins over the check mark. A row that is neither
                // connecting nor selected shows no trailing icon.
                isConnecting ->
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = c.resolvedAccentSolid,
                        strokeWidth = 2.dp,
                    )
                isSelected ->
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = c.resolvedAccentSolid,
                    )
            }
        }

        val controller = (ctx?.controllerState)?.collectAsState()?.value
        val connected = (ctx?.linkState)?.collectAsState()?.value == RemoteLinkSession.LinkState.Connected

        // The slider needs all three: a state entry, a Connected link and a non-null controller
        // state.
        if (ctx != null && connected && controller != null) {
            // Volume runs from 0 to 100 and the slider from 0 to 1, so a volume of 40 gives 0.4.
            // Because `remember` has no key, only the first value is captured; later changes
            // arrive through the effect below.
            val sliderValue = remember { mutableFloatStateOf(controller.volume / 100f) }
            val dragging = remember { mutableStateOf(false) }
            // A new remote volume moves the thumb only when the user is not dragging. This keeps
            // echoed updates from pulling the thumb away mid-drag.
            LaunchedEffect(controller.volume) {
                if (!dragging.value) sliderValue.floatValue = controller.volume / 100f
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 40.dp, end = Dimens.Spacing.medium, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Filled.VolumeDown, contentDescription = null, modifier = Modifier.size(12.dp), tint = c.textTertiary)
                // Each `onValueChange` sets the local value and sends
                // `StateMapper.volumePercent(f)` for this peer right away. A drag therefore sends
                // one request per change, and `onValueChangeFinished` clears the dragging flag.
                Slider(
                    value = sliderValue.floatValue,
                    onValueChange = { f ->
                        dragging.value = true
                        sliderValue.floatValue = f
                        session.setRemoteVolume(StateMapper.volumePercent(f), peer.id)
                    },
                    modifier = Modifier.weight(1f),
                    onValueChangeFinished = { dragging.value = false },
                )
                Icon(Icons.Filled.VolumeUp, contentDescription = "Volume", modifier = Modifier.size(12.dp), tint = c.textTertiary)
            }
        }
    }
}

/**
 * Renders nothing when no peer is selected or the selected peer has no state entry. Pressing
 * anywhere on the chip calls `onConnected`.
 */
@Composable
fun ConnectChip(session: RemoteSession, onConnected: () -> Unit, modifier: Modifier = Modifier) {
    val c = DesktopThemeColors.colors
    val selectedPeerId = session.selectedKeyFlow.collectAsState().value ?: return
    val ctx = session.remoteStatesFlow.collectAsState().value[selectedPeerId] ?: return
    val statusText = ctx.statusText.collectAsState().value
    val linkState = ctx.linkState.collectAsState().value

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.accentSolid.copy(alpha = 0.14f))
            .onPress(onConnected)
            .padding(horizontal = 14.dp, vertical = 5.5f.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Sensors, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.resolvedAccentSolid)
        Text(
            text = StatusText.playingOn(statusText),
            color = c.resolvedAccentSolid,
            style = AppTypography.bodySmall().copy(fontWeight = FontWeight.Bold),
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(4.dp))
        // The spinner shows only while the link is Connecting. Every other link state shows the up
        // arrow.
        if (linkState == RemoteLinkSession.LinkState.Connecting) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = c.resolvedAccentSolid,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.resolvedAccentSolid)
        }
    }
}

/**
 * Returns the selected peer's status text, or null at the first missing step: no session, no
 * selection or no state entry. It reads through `collectAsState`, so callers recompose when any of
 * these change.
 */
@Composable
fun connectRemoteName(session: RemoteSession?): String? {
    val remote = session ?: return null
    val selectedId = remote.selectedKeyFlow.collectAsState().value ?: return null
    val ctx = remote.remoteStatesFlow.collectAsState().value[selectedId] ?: return null
    return ctx.statusText.collectAsState().value
}

// Accent gradient line with a soft glow; nothing is drawn when [timed] has no content.
@Composable
fun ConnectEdgeLine(timed: String?, statusInset: Float, modifier: Modifier = Modifier) {
    if (!WidgetLayout.hasContent(timed)) return
    val c = DesktopThemeColors.colors
    // Each entry of `WidgetLayout.defaultWeights` becomes one gradient stop, with the accent color
    // at that alpha.
    val gradient = Brush.horizontalGradient(
        colors = WidgetLayout.defaultWeights.map { c.accentSolid.copy(alpha = it) },
    )
    val line = 3.dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = statusInset.dp)
            .height(line)
            .testTag("connect-edge-line"),
    ) {
        // This is the glow layer, composed before the solid line so it sits beneath it.
        // `requiredHeight` lets it take 6 dp inside the 3 dp box, centered so it spills equally
        // above and below. `BlurredEdgeTreatment.Unbounded` lets the blur spread past its bounds.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .requiredHeight(line * 2)
                .align(Alignment.Center)
                .alpha(0.8f)
                .blur(4.dp, BlurredEdgeTreatment.Unbounded)
                .background(gradient, RoundedCornerShape(50)),
        )
        // The solid 3 dp line. `RoundedCornerShape(50)` is 50 percent of the size, which gives
        // both ends a full pill rounding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(line)
                .background(gradient, RoundedCornerShape(50)),
        )
    }
}

// Single-line device label, at most [statusInset] dp wide.
@Composable
fun ConnectOnLabel(timed: String?, statusInset: Float?, modifier: Modifier = Modifier) {
    // Draws nothing when the trimmed text is null or no inset is given. The inset then sets the
    // label's maximum width in dp. Screen readers get the `playingOn` phrasing, while the visible
    // text uses `onDevice`.
    val name = WidgetLayout.trimToNull(timed) ?: return
    val maxWidth = statusInset ?: return
    val text = StatusText.onDevice(name)
    val c = DesktopThemeColors.colors
    Text(
        text = text,
        color = c.resolvedAccentSolid,
        style = AppTypography.bodySmall().copy(fontWeight = FontWeight.SemiBold),
        modifier = modifier
            .widthIn(max = maxWidth.dp)
            .semantics { contentDescription = StatusText.playingOn(name) },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
