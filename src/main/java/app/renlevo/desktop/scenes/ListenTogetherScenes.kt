/*
 * Builds the desktop Listen Together overlay and the Listen Together section of the output picker.
 * ListenTogetherHost reads the controller's current scene and draws a dimmed backdrop with a
 * scrollable card. The card shows the host page, the join form or the guest page, chosen from that
 * scene and from whether the session already has a host state. The guest page reads the joined
 * host's controller state and passes its queue on to joinedView. The picker rows and the open and
 * go helpers run through ListenTogetherNavigator; the open helpers run the caller's callback
 * first, then navigate.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.Dimens
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import app.renlevo.android.model.connect.PlaybackState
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
import app.renlevo.android.api.link.ListenTogetherHost
import app.renlevo.android.api.link.ListenTogetherSession
import app.renlevo.android.api.link.session
import app.renlevo.android.api.link.pairedGuest
import app.renlevo.android.api.link.playback
import app.renlevo.android.api.link.unavailableQueuedTrackWarning
import app.renlevo.android.model.connect.StateMapper
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Host-side overlay: a dimmed backdrop holding a scrollable card that shows the
// view for the current scene.
@Composable
fun ListenTogetherHost(session: TogetherSession?, tracks: List<Track>, index: Int) {
    // A null scene makes the composable return before drawing anything, so the overlay exists only
    // while the controller holds a scene.
    val listenState by ListenTogetherController.state.collectAsState()
    val scene = listenState ?: return
    val colors = DesktopThemeColors.current
    // With no session, flowOf(null) stands in so collectAsState is still called on the same path;
    // the initial value is read from hostState.value so the first frame already reflects the
    // current host.
    val hostStateFlow = session?.hostState ?: flowOf(null)
    val hostState = hostStateFlow.collectAsState(session?.hostState?.value).value
    val card = RoundedCornerShape(AppShapes.cardRadius)
    // Pressing anywhere on the dimmed backdrop outside the card calls
    // ListenTogetherController.clear().
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .onPress { ListenTogetherController.clear() },
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: shadow comes before clip so the shadow is drawn outside the
        // rounded clip. verticalScroll comes before padding so the padding scrolls with the
        // content. heightIn caps the card at 620 dp, and scrolling takes over past that.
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
            // For Join, a non-null hostState means this device already follows a host, so the
            // guest page is shown instead of the form. With no host state and no session, the Join
            // branch renders nothing inside the card.
            when (scene) {
                ListenTogetherController.ListenTogetherState.Host ->
                    HostView(session, tracks, index)
                is ListenTogetherController.ListenTogetherState.Join ->
                    if (hostState != null) GuestView(session, hostState) else if (session != null) JoinView(session, scene.prefill)
                ListenTogetherController.ListenTogetherState.Guest -> GuestView(session, hostState)
            }
        }
    }
}

// Host-side screen of a Listen Together session: the join code, the guest list, the queued
// tracks, and the buttons that start or end the session.
@Composable
private fun HostView(host: ListenTogetherHost?, mirror: List<Track>, mirrorIndex: Int) {
    val colors = DesktopThemeColors.colors
    val clipboard = LocalClipboardManager.current
    // A null host or a session flow that has not emitted yet both land on the ended screen, where
    // Start calls bindSession.
    val session = host?.session?.collectAsState(null)?.value
    header("Listen Together")
    if (session == null) {
        caption("Listen Together has ended.")
        ltButton("Start Listen Together", onClick = { host?.bindSession() })
        return
    }
    val guests by session.guests.collectAsState()
    val names by session.guestNames.collectAsState()
    // Keyed on the session, so starting a new session resets the button label to Copy Code.
    var copiedCode by remember(session) { mutableStateOf(false) }

    caption("Guests on the same Wi-Fi and server scan this code or type it in RenleVo. They can add songs; only you control playback.")
    Box(Modifier.fillMaxWidth(), Alignment.Center) {
        // The QR code and the Copy Link button both come from buildInvite(): the QR holds encode()
        // and the link holds toUrl().
        SharedSettingsQrCode(
            value = session.buildInvite().encode(),
            modifier = Modifier.size(240.dp),
            description = "QR code to join Listen Together"
        )
    }
    // The code is drawn in monospace, while the semantics block gives screen readers the grouped
    // form from describeInviteCode instead.
    Text(
        text = session.localUser.guestName,
        color = colors.textPrimary,
        style = AppTypography.Typography.body().copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().semantics { describeInviteCode(session) }
    )
    // copyInviteCode gets a setter callback, so it decides when the label switches to Copied.
    ltButton(if (copiedCode) "Copied" else "Copy Code") {
        copyInviteCode(clipboard, session) { copiedCode = it }
    }
    ltButton("Copy Link") { clipboard.setText(AnnotatedString(session.buildInvite().toUrl())) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        sectionLabel("Guests")
        if (guests.isEmpty()) caption("No guests yet")
        guests.forEach { guest ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(guestDeviceIcon(guest.kind), null, Modifier.size(20.dp), tint = colors.textSecondary)
                Column(Modifier.weight(1f)) {
                    Text(guest.guestName, color = colors.textPrimary, style = AppTypography.Typography.body().copy(fontWeight = FontWeight.SemiBold))
                    caption(guest.deviceName, color = colors.textTertiary)
                }
                // Each guest row has its own Remove button, which calls
                // removeGuestWithDefensiveSync for that guest on the host.
                ltButton("Remove") { host?.removeGuestWithDefensiveSync(guest) }
            }
        }
        caption("Removing someone only disconnects them. To change the code, end and start again.", color = colors.textTertiary)
    }

    // Up Next starts after the current track, clamped to the list bounds. With 5 tracks and index
    // 1, startIndex is 2 and three rows show. Index 4 gives 5, and -1 gives 0, so all five show.
    // take(30) caps the list at 30 rows, and names[track.id] is null when nobody is recorded as
    // the adder.
    val startIndex = (mirrorIndex + 1).coerceIn(0, mirror.size)
    val remaining = mirror.drop(startIndex).take(30)
    if (remaining.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            sectionLabel("Up Next")
            remaining.forEach { track -> SongRow(track.title, track.artist, names[track.id]) }
        }
    }
    ltButton("End Listen Together", danger = true) { host?.endSession() }
}

// A guest's view of the host it joined: what plays there, what comes next, and Leave.
@Composable
private fun GuestView(session: TogetherSession?, host: Destination?) {
    Header("Listen Together")
    if (session == null || host == null) {
        Caption("You are not in a Listen Together session.")
        return
    }
    // A missing state gives an empty queue and index 0; getOrNull turns an out-of-range index into
    // null, which shows Not playing.
    val state by host.link.controllerState.collectAsState()
    val queue = state?.queue.orEmpty()
    val index = state?.index?.toInt() ?: 0
    val now = queue.getOrNull(index)
    // host.name is passed as both arguments of nowPlayingLabel.
    Text(
        text = ListenTogetherMessages.nowPlayingLabel(host.name, host.name),
        color = DesktopThemeColors.colors.textPrimary,
        style = AppTypography.titleStyle.copy(fontWeight = FontWeight.SemiBold),
    )
    if (now != null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only PLAYING shows the speaker icon; every other state shows Paused.
            val playing = state?.status == PlaybackState.PLAYING
            Icon(
                imageVector = if (playing) Icons.Filled.VolumeUp else Icons.Filled.Pause,
                contentDescription = if (playing) "Playing" else "Paused",
                modifier = Modifier.size(16.dp),
                tint = DesktopThemeColors.colors.accentSolid,
            )
            SongRow(now.title, now.artist, now.addedBy)
        }
    } else Caption("Not playing")
    Caption("Add songs with Play Next or Add to Queue from any song's menu. Only the host controls playback.")
    // The host's queue with who added each, this guest's next suggestion still to play, and leaving.
    val suggestions by session.guestQueue.collectAsState()
    // The adder map keys each queue item's id to its addedBy and skips items without one; if an id
    // repeats, toMap keeps the last entry. The same index is passed as mirrorIndex, so the queue
    // list starts after the track now playing.
    joinedView(session, suggestions, queue.mapNotNull { item -> item.addedBy?.let { item.id to it } }.toMap(), StateMapper.toTracks(queue), index)
}

/**
 * Landing page for hosting or joining. The typed invite lives in the caller's manual state, and
 * Scan Invite only sets scannerOpen to true.
 */
@Composable
private fun landingView(host: ListenTogetherHost?, manual: MutableState<String>, scannerOpen: MutableState<Boolean>, error: String?, joinedName: String?) {
    header("Listen Together")
    caption("Host a playback session on this computer, or join one using a RenleVo invite on the same Wi-Fi and server.")
    ltButton("Scan Invite", onClick = { scannerOpen.value = true })
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        AppInput(value = manual.value, onValueChange = { manual.value = it }, placeholder = "Invite data")
        // joinTypedInvite goes through goToJoin, which navigates to the Join route with an empty
        // prefill.
        PrimaryButton("Join From Text") { host.joinTypedInvite() }
    }
    // Start goes through startHostSession to goToCreate, which navigates to the Create route.
    ltButton("Start Listen Together", colors = ltNeutralButtonColors()) { host.startHostSession() }
}

/**
 * Guest-side queue page, built from the host's mirrored queue, the adder names and this guest's
 * own suggestion queue.
 */
@Composable
private fun joinedView(host: ListenTogetherHost?, queue: ListenTogetherSession.GuestQueue?, names: Map<String, String>, mirror: List<Track>, mirrorIndex: Int) {
    val colors = DesktopThemeColors.colors
    val playback by host.playback.collectAsState()
    // Counts as online only when playback is non-null and isPlaying is true; a paused or unknown
    // state shows the not-ready texts.
    val hostOnline = playback?.isPlaying == true
    // Finds the first track in mirror order whose id matches a Pending entry in this guest's
    // queue. A null queue never matches, so pending stays null.
    val pending = mirror.firstOrNull { track -> queue?.any { candidate -> candidate.track.id == track.id && candidate.status == ListenTogetherSession.ItemStatus.Pending } == true }
    // When the host is not playing, the headline reads Join Ready even if a pending track exists,
    // though its artist caption below still shows.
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
        // The placeholder shows only when both the mirror and the name map are empty.
        if (mirror.isEmpty() && names.isEmpty()) caption("The host queue will appear here when they share it.")
        // Uses the same clamp as the host's Up Next. An index at or past the end leaves nothing,
        // and missing adders become empty strings.
        val remaining = mirror.drop((mirrorIndex + 1).coerceIn(0, mirror.size)).take(30)
        remaining.forEach { track -> SongRow(track.title, track.artist, names[track.id].orEmpty()) }
    }
    // The warning stays up while the flow's latest value is non-null; the initial value is null,
    // so nothing shows before the first emission.
    if (host.unavailableQueuedTrackWarning.collectAsState(null).value != null) {
        caption("Some suggested songs are not available here, so RenleVo stopped before they could be pushed to your phone.")
    }
    // Stop Following appears only while pairedGuest is non-null.
    host.pairedGuest?.let { ltButton("Stop Following", colors = ltNeutralButtonColors(), onClick = { host.leaveSession() }) }
}

// The landing page's Join From Text: the join form, where an invite is typed or pasted.
private fun ListenTogetherHost?.joinTypedInvite() = goToJoin()

// The landing page's Start Listen Together: hosts, then shows the host page.
private fun ListenTogetherHost?.startHostSession() = goToCreate()

// The joined view's Stop Following.
@JvmName("stopFollowing")
private fun ListenTogetherHost?.leaveSession() { this?.let { leaveSession(it) } }

// The output picker's Listen Together section: the joined host, or the hosted session with its
// guest count, or starting one; and joining one. Each row runs [onAction] (which closes the
// picker), then opens the Listen Together overlay.
@Composable
fun ListenTogetherOutputSection(session: TogetherSession, onAction: () -> Unit) {
    val colors = DesktopThemeColors.colors
    val host by session.hostState.collectAsState()
    val guest by session.sessionFlow.collectAsState()
    Text(
        text = "Listen Together",
        modifier = Modifier.padding(start = Dimens.Spacing.medium, top = Dimens.Spacing.medium),
        color = colors.textTertiary,
        style = AppTypography.bodySmall().copy(fontWeight = FontWeight.SemiBold),
    )
    // Copied into a local val because a delegated property cannot be smart-cast.
    val hostingNow = host
    // Being joined to a host takes priority over hosting, so this branch returns before any
    // hosting rows are drawn.
    if (hostingNow != null) {
        PickerRow(ListenTogetherMessages.listeningWithLabel(hostingNow.name), null, Icons.Filled.People) { openSession(onAction, session) }
        // While joined, only this row is shown and the Start, Join and guest-count rows are skipped.
        return
    }
    // A closed guest session counts as none, so the picker offers Start instead of the guest
    // count.
    val guestSession = guest?.takeIf { !it.isClosed }
    if (guestSession != null) {
        val guests by guestSession.guests.collectAsState()
        // The subtitle is built from the current size of the guests list, so it updates as guests
        // join or are removed.
        PickerRow("Listen Together", ListenTogetherMessages.guestCountLabel(guests.size), Icons.Filled.People) { openSession(onAction, session) }
    } else {
        PickerRow("Start Listen Together", null, Icons.Outlined.PeopleOutline) { openCreate(onAction) }
    }
    // Shown whenever no host is joined, whether or not a session is hosted.
    PickerRow("Join Listen Together", null, Icons.Filled.QrCode) { openJoin(onAction) }
}

/**
 * Picker row with an icon, a title, an optional subtitle and a trailing chevron. The whole row
 * takes presses, and the press area is clipped to rounded corners.
 */
@Composable
private fun PickerRow(title: String, subtitle: String?, icon: ImageVector, onClick: () -> Unit) {
    val clr = DesktopThemeColors.colors
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.medium)).onPress(onClick)
            .padding(horizontal = Dimens.Spacing.medium, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, tint = clr.textSecondary, modifier = Modifier.size(18.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = AppTypography.bodyMedium().copy(fontWeight = FontWeight.SemiBold), color = clr.textPrimary)
            if (subtitle != null) Caption(subtitle, clr.textTertiary)
        }
        Icon(Icons.Filled.ChevronRight, null, tint = clr.textTertiary, modifier = Modifier.size(14.dp))
    }
}

/**
 * Forwards each edit of the invite field to writeText.
 */
private fun onInviteTextChanged(state: MutableState<String>, text: String) {
    writeText(state, text)
}

// Pastes the clipboard's text, if there is any, into the field.
private fun pasteClipboardText(manager: ClipboardManager, state: MutableState<String>) {
    // Null clipboard text returns early and leaves the field unchanged.
    val pasted = manager.getText()?.text ?: return
    writeText(state, pasted)
}

/**
 * Forwards the session and the three field states, in order, to submitInvite.
 */
private fun onSubmitInvite(
    session: TogetherSession,
    first: MutableState<String>,
    second: MutableState<String>,
    third: MutableState<String>,
) {
    submitInvite(session, first, second, third)
}

// The code as a screen reader reads it under the QR code.
private fun SemanticsPropertyReceiver.describeInviteCode(session: ListenTogetherSession) {
    // The spoken description is "Code, " followed by the local user's grouped text, set through
    // describe.
    describe("Code, " + session.localUser.toGroupedText(), this)
}

// Leaves the session, then resets the listen-together navigation.
private fun leaveSession(session: TogetherSession) {
    // The session is left before navigation resets.
    session.leave()
    ListenTogetherNavigator.reset()
}

// The open* actions run the caller's callback first, then navigate.
private fun openStart(onNavigate: () -> Unit) {
    onNavigate()
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Start)
}

private fun openCreate(onNavigate: () -> Unit) {
    onNavigate()
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Create)
}

/**
 * Unlike the other open helpers, this shows the given session instead of navigating to a fixed
 * route.
 */
private fun openSession(onNavigate: () -> Unit, session: TogetherSession) {
    onNavigate()
    ListenTogetherNavigator.show(session)
}

private fun openJoin(onNavigate: () -> Unit) {
    onNavigate()
    // Join opens with an empty prefill, so the form starts blank.
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Join(""))
}

/**
 * The go helpers mirror the open helpers but run no callback before navigating.
 */
internal fun goToStart() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Start)
}

private fun goToCreate() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Create)
}

internal fun goToSession(session: TogetherSession) {
    ListenTogetherNavigator.show(session)
}

internal fun goToJoin() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Join(""))
}

/**
 * Navigates to the same Start route as goToStart.
 */
private fun returnToStart() {
    ListenTogetherNavigator.navigate(ListenTogetherNavigator.Route.Start)
}

/**
 * Overwrites the receiver's contentDescription with the given text.
 */
private fun describe(description: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = description
}
