package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.api.link.ListenTogetherHost
import app.renlevo.android.api.link.ListenTogetherSession
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors

@Composable
private fun landingView(host: ListenTogetherHost?, manual: MutableState<String>, scannerOpen: MutableState<Boolean>, error: String?, joinedName: String?) {
    header("Listen Together")
    caption("Host a playback session on this computer, or join one using a RenleVo invite on the same Wi-Fi and server.")
    ltButton("Scan Invite", onClick = { scannerOpen.value = true })
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        AppInput(value = manual.value, onValueChange = { manual.value = it }, placeholder = "Invite data")
        PrimaryButton("Join From Text") { host.joinTypedInvite() }
    }
    ltButton("Start Listen Together", colors = ltNeutralButtonColors()) { host.startHostSession() }
}

@Composable
private fun joinedView(host: ListenTogetherHost?, queue: ListenTogetherSession.GuestQueue?, names: Map<String, String>, mirror: List<Track>, mirrorIndex: Int) {
    val colors = DesktopThemeColors.colors
    val playback by host.playback.collectAsState()
    // The host counts as online only while playback reports playing. A null playback counts as
    // offline.
    val hostOnline = playback?.isPlaying == true
    // Picks the first mirror track, in mirror order, that has a Pending queue entry with the same
    // id. It is null when the queue is null or nothing matches.
    val pending = mirror.firstOrNull { track -> queue?.any { candidate -> candidate.track.id == track.id && candidate.status == ListenTogetherSession.ItemStatus.Pending } == true }
    Text(
        text = if (hostOnline) pending?.title ?: "Nothing queued next" else "Join Ready",
        color = colors.textPrimary,
        style = AppTypography.Typography.body().copy(fontWeight = FontWeight.Bold, fontSize = 24.sp),
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
    pending?.let { caption(it.artist, color = colors.textSecondary) }
    caption(if (hostOnline) "The host is ready. Choose a song to suggest." else "You are ready to suggest songs when the host is listening.", color = colors.textSecondary)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        sectionLabel("In The Queue")
        // The placeholder shows only when both the mirror and the names are empty.
        if (mirror.isEmpty() && names.isEmpty()) caption("The host queue will appear here when they share it.")
        // Uses the same upcoming-track window as the host view: after the current index, capped at
        // 30.
        val remaining = mirror.drop((mirrorIndex + 1).coerceIn(0, mirror.size)).take(30)
        // A missing name becomes an empty string rather than null.
        remaining.forEach { track -> SongRow(track.title, track.artist, names[track.id].orEmpty()) }
    }
    if (host.unavailableQueuedTrackWarning.collectAsState(null).value != null) {
        caption("Some suggested songs are not available here, so RenleVo stopped before they could be pushed to your phone.")
    }
    // The button is shown only while a paired guest exists.
    host.pairedGuest?.let { ltButton("Stop Following", colors = ltNeutralButtonColors(), onClick = { host.leaveSession() }) }
}
