package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import app.renlevo.desktop.AppTypography
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.android.api.link.Destination
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import kotlinx.coroutines.flow.flowOf

// Host-side overlay: a dimmed backdrop holding a scrollable card that shows the
// view for the current scene.
@Composable
fun ListenTogetherHost(session: TogetherSession?, tracks: List<Track>, index: Int) {
    val listenState by ListenTogetherController.state.collectAsState()
    // A null state means the overlay is closed, so nothing is drawn.
    val scene = listenState ?: return
    val colors = DesktopThemeColors.current
    val hostStateFlow = session?.hostState ?: flowOf(null)
    // The first value comes from the flow's current value, so an existing host state shows on the
    // first frame rather than starting as null. With no session this stays null.
    val hostState = hostStateFlow.collectAsState(session?.hostState?.value).value
    val card = RoundedCornerShape(AppShapes.cardRadius)
    // A tap on the dimmed area outside the card resets the controller, which closes the overlay.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .onPress { ListenTogetherController.clear() },
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background so the fill follows the rounded corners. Padding comes
        // after verticalScroll so it scrolls with the content.
        Column(
            modifier = Modifier
                .width(460.dp)
                .heightIn(max = 620.dp)
                .shadow(24.dp, card)
                .clip(card)
                .background(colors.chrome)
                .border(1.dp, colors.focused, card)
                .onPress { /* swallow taps so they don't reach the backdrop */ }
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Join switches to the guest view as soon as a host state arrives. Until then it shows
            // the join form with the prefill.
            when (scene) {
                ListenTogetherController.ListenTogetherState.Host ->
                    hostView(session, tracks, index)
                is ListenTogetherController.ListenTogetherState.Join ->
                    if (hostState != null) GuestView(session, hostState) else if (session != null) JoinView(session, scene.prefill)
                ListenTogetherController.ListenTogetherState.Guest -> GuestView(session, hostState)
            }
        }
    }
}

// The hosted session: its invite (link and code), the guests, Up Next with who added what, and End.
@Composable
private fun hostView(session: TogetherSession?, tracks: List<Track>, index: Int) {
    val hosted = session?.sessionFlow?.collectAsState()?.value?.takeIf { !it.isClosed }
    Header("Listen Together")
    if (session == null || hosted == null) {
        Caption("Listen Together has ended.")
        LtButton("Start Listen Together", primary = true) { ListenTogetherController.onSessionStateChanged(session) }
        return
    }
    val guests by hosted.guests.collectAsState()
    val names by hosted.guestNames.collectAsState()
    val clipboard = LocalClipboardManager.current
    val invite = hosted.buildInvite()
    Caption("Guests on the same network and server open this link or type this code in RenleVo. They can add songs; only you control playback.")
    SelectionContainer { Text(invite.code.toGroupedText() + "\n" + invite.toUrl(), color = DesktopThemeColors.current.textPrimary, style = AppTypography.body.copy(fontFamily = FontFamily.Monospace)) }
    LtButton("Copy Link") { clipboard.setText(AnnotatedString(invite.toUrl())) }
    SectionLabel("Guests")
    if (guests.isEmpty()) Caption("No guests yet")
    guests.forEach { guest ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(guest.name + " · " + guest.deviceName, color = DesktopThemeColors.current.textPrimary, modifier = Modifier.weight(1f))
            LtButton("Remove") { hosted.dropGuest(guest.id) }
        }
    }
    val upNext = tracks.drop((index + 1).coerceIn(0, tracks.size)).take(30)
    if (upNext.isNotEmpty()) SectionLabel("Up Next")
    upNext.forEach { track -> SongRow(track.title, track.artist, names[track.id]) }
    LtButton("End Listen Together", destructive = true) { session.stop(); ListenTogetherController.clear() }
}

// A guest's view of the host it joined: what plays there, what comes next, and Leave.
@Composable
private fun GuestView(session: TogetherSession?, host: Destination?) {
    Header("Listen Together")
    if (session == null || host == null) {
        Caption("You are not in a Listen Together session.")
        return
    }
    val state by host.link.controllerState.collectAsState()
    val queue = state?.queue.orEmpty()
    val index = state?.index?.toInt() ?: 0
    val now = queue.getOrNull(index)
    Caption(ListenTogetherMessages.listeningWithLabel(host.name))
    if (now != null) SongRow(now.title, now.artist, now.addedBy) else Caption("Not playing")
    Caption("Add songs with Play Next or Add to Queue from any song's menu. Only the host controls playback.")
    val upNext = queue.drop(index + 1).take(50)
    if (upNext.isNotEmpty()) SectionLabel("Up Next")
    upNext.forEach { song -> SongRow(song.title, song.artist, song.addedBy) }
    LtButton("Leave", destructive = true) { session.detach(); ListenTogetherController.clear() }
}
