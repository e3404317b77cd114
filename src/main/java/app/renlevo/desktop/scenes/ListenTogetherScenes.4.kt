package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.link.ListenTogetherState
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

@Composable
private fun GuestView(session: TogetherSession?, listenState: ListenTogetherState?) {
    val colors = DesktopThemeColors.colors
    header("Listen Together")
    if (session == null || listenState == null) {
        caption("You are not in a Listen Together session.")
        return
    }
    val track by listenState.state.collectAsState()
    val status by listenState.hostState.collectAsState()
    val host by listenState.session.hostName.collectAsState()
    val queue = track?.queue.orEmpty()
    val index = track?.currentIndex ?: 0
    // An out-of-range index, or an empty queue when track is null, gives null here, so the view
    // falls through to "Not playing".
    val now = queue.getOrNull(index)
    // A non-empty status state text is preferred over the host name; an empty or null one falls
    // back to the host name.
    Text(
        text = ListenTogetherMessages.nowPlayingLabel(status?.state?.takeIf { it.isNotEmpty() } ?: host, host),
        color = colors.textPrimary,
        style = AppTypography.titleStyle.copy(fontWeight = FontWeight.SemiBold),
    )
    if (now != null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only PLAYING shows the speaker icon; every other state, and a null track, shows
            // Paused.
            val playing = track?.playbackState == PlaybackState.PLAYING
            Icon(
                imageVector = if (playing) Icons.Filled.VolumeUp else Icons.Filled.Pause,
                contentDescription = if (playing) "Playing" else "Paused",
                modifier = Modifier.size(16.dp),
                tint = colors.accentSolid,
            )
            SongRow(now.title, now.artist, now.addedBy)
        }
    } else {
        caption("Not playing")
    }
    caption(
        "Add songs with Play Next or Add to Queue from any song's menu or from Search. Only the host controls playback.",
        colors.textTertiary,
    )
    // Songs after the current one, at most 50.
    val up = if (now != null) queue.drop(index + 1).take(50) else emptyList()
    if (up.isNotEmpty()) {
        sectionLabel("Up Next")
        up.forEach { song -> SongRow(song.title, song.artist, song.addedBy) }
    }
    ltButton("Leave", last = true) { dismissPanel(session) }
}

@Composable
fun ListenTogetherOutputSection(session: TogetherSession, onAction: () -> Unit) {
    val colors = DesktopThemeColors.colors
    val host by session.hostState.collectAsState()
    val guest by session.sessionFlow.collectAsState()
    Text(
        text = "Listen Together",
        modifier = Modifier.padding(start = Dimens.spacing, top = Dimens.spacing),
        color = colors.textTertiary,
        style = AppTypography.headingStyle.copy(fontWeight = FontWeight.SemiBold),
    )
    // Copied into a local val because a delegated property cannot be smart-cast; the null check
    // below then types hostingNow as non-null.
    val hostingNow = host
    if (hostingNow != null) {
        val hostState by hostingNow.hostState.collectAsState()
        val hostedName by hostingNow.session.hostName.collectAsState()
        val name = hostState?.state?.takeIf { it.isNotEmpty() } ?: hostedName
        pickerRow(ListenTogetherMessages.listeningWithLabel(name), null, Icons.Filled.People) { runAndNavigateHome(onAction) }
        // While hostState holds a value, only this row is shown and the Start, Join and
        // guest-count rows are skipped.
        return
    }
    val guestSession = guest
    if (guestSession != null) {
        val guests by guestSession.guests.collectAsState()
        pickerRow("Listen Together", ListenTogetherMessages.guestCountLabel(guests.size), Icons.Filled.People) { runAndNavigateBack(onAction) }
    } else {
        pickerRow("Start Listen Together", null, Icons.Outlined.PeopleOutline) { runAndApply(onAction, session) }
    }
    // Shown whenever hostState is null, whether or not sessionFlow has a value.
    pickerRow("Join Listen Together", null, Icons.Filled.QrCode) { runAndCreate(onAction) }
}
