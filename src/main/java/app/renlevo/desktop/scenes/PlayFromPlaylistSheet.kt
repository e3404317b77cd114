/*
 * Shows a modal chooser that loads the playlist places for one pending track and starts playback
 * from the place the user picks. The host keeps the loaded result and a retry counter in state
 * keyed on the track id, and a launched effect reruns the load whenever either key changes,
 * storing each result the controller hands back. The sheet builds an ordered list of focus
 * requesters from the same data it renders, so keyboard cycling covers the items on screen. Each
 * focusable item records itself in a shared focused-item state, which both the key handler and the
 * post-load focus move read.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renlevo.android.api.PlaylistPlacesRead
import app.renlevo.android.model.PlaylistPlaces
import app.renlevo.android.model.PlaylistSongPlace
import app.renlevo.desktop.AppController
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

import java.util.HashMap

/**
 * The "Play from a playlist" sheet: a centered panel over a dim scrim that lists the
 * playlist places loaded for the pending track and plays the chosen one.
 *
 * - [PlayFromPlaylistHost] reads the pending track from the controller and loads its places.
 * - [PlayFromPlaylistSheet] renders a given [PlaylistPlaces] and reports the user's actions
 *   through its callbacks.
 *
 * Escape, a tap on the scrim, or Close dismisses. Tab / Shift+Tab and Down / Up cycle focus
 * through the sheet's items.
 */

/**
 * Host: shows the sheet for the controller's pending track and loads its playlist places.
 * Renders nothing while no track is pending; Retry restarts the load.
 */
@Composable
fun PlayFromPlaylistHost(controller: AppController) {
    // The flow is collected before the early return, so this composable stays subscribed and
    // recomposes into the sheet as soon as a track becomes pending; while the value is null it
    // emits nothing.
    val track = controller.playFromPlaylistTrack.collectAsState().value ?: return

    // Keyed on the track id, so a new pending track starts from a fresh default read and never
    // shows the previous track's places.
    var details by remember(track.id) { mutableStateOf(PlaylistPlacesRead()) }
    // Used only as a key of the load effect below; bumping it is what makes Retry reload.
    var attempt by remember(track.id) { mutableIntStateOf(0) }
    // Restarts whenever the track id or the attempt changes, so Retry moving attempt from 0 to 1
    // calls loadPlaylistPlaces again for the same track.
    LaunchedEffect(track.id, attempt) {
        controller.loadPlaylistPlaces(track.id) { details = it }
    }

    // On selection the tracks are resolved from the current details first, then the sheet is
    // dismissed and playback starts at the place's zero-based index.
    PlayFromPlaylistSheet(
        sourceName = track.title,
        playlist = details.places,
        onPlaylistSelected = { selected ->
            val tracks = details.tracksFor(selected)
            controller.dismissPlayFromPlaylist()
            controller.playPlaylistFrom(tracks, selected.zeroBasedIndex)
        },
        onRetry = { attempt += 1 },
        onClose = controller::dismissPlayFromPlaylist,
    )
}

/**
 * The stateless chooser surface. Pure presentation: every action goes through the
 * injected callbacks.
 */
@Composable
fun PlayFromPlaylistSheet(
    sourceName: String,
    playlist: PlaylistPlaces,
    onPlaylistSelected: (PlaylistSongPlace) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // The scrim's pointerInput is keyed on Unit and never restarts, so it reads onClose through
    // this holder to always call the latest callback.
    val opaqueClose = rememberUpdatedState(onClose)
    val closeFocus = remember { FocusRequester() }
    val headerFocus = remember { FocusRequester() }
    val fallbackStatusFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    // One requester per playlist id, kept across recompositions, so a row keeps its focus identity
    // when the places list is rebuilt.
    val rowFocus = remember { HashMap<String, FocusRequester>() }
    // Optional status line shown below the rows; it joins the focus cycle when present.
    val statusText = playlist.statusText
    // Rebuilt on every recomposition in visual order: Close, header, each row, then the status
    // line and Retry when shown. For example, two places with a status line after an unreadable
    // read give six entries.
    val entries = buildList {
        add(closeFocus)
        add(headerFocus)
        // getOrPut must run here, before the rows are composed, because PlaceRow looks its
        // requester up with getValue, which throws for a missing key.
        for (place in playlist.places) add(rowFocus.getOrPut(place.playlistId) { FocusRequester() })
        if (statusText != null) add(fallbackStatusFocus)
        // Same condition that renders the Retry button, so the list never holds a requester for an
        // absent item.
        if (playlist.hasRead && playlist.unreadable) add(retryFocus)
    }
    // Stays null until some tracked item first gains focus.
    val focusedItem = remember { mutableStateOf<FocusRequester?>(null) }
    // runCatching keeps a failed focus request, such as one made before the requester is attached,
    // from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { headerFocus.requestFocus() } }

    // When the read finishes while the header still holds focus, move focus to the first
    // playlist row, or to the status line if there is no row.
    LaunchedEffect(playlist.hasRead) {
        // Only moves focus if the header still has it, so a user who has already tabbed elsewhere
        // is not pulled away.
        if (playlist.hasRead && focusedItem.value === headerFocus) {
            val firstRow = playlist.places.firstOrNull()?.let { rowFocus[it.playlistId] }
            // Falls back from the first row to the status line; with neither, focus stays where it
            // is.
            runCatching { (firstRow ?: if (statusText != null) fallbackStatusFocus else null)?.requestFocus() }
        }
    }

    // Full-window box with a half-transparent black scrim; its key handler sees events before the
    // sheet's children.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            // Tapping the scrim dismisses.
            .pointerInput(Unit) { detectTapGestures { opaqueClose.value() } }
            // Escape closes; Tab, Shift+Tab and the arrow keys cycle focus through the sheet.
            .onPreviewKeyEvent {
                when {
                    // Returning true on both key down and key up consumes the whole press, while
                    // the action fires only once, on key down.
                    it.key == Key.Escape -> { if (it.type == KeyEventType.KeyDown) opaqueClose.value(); true }
                    it.key == Key.Tab -> {
                        // Shift+Tab steps backward, plain Tab forward.
                        if (it.type == KeyEventType.KeyDown) entries.moveFocus(focusedItem, if (it.isShiftPressed) -1 else 1)
                        true
                    }
                    // The arrow keys are consumed here as well, so they move focus rather than
                    // reaching the children below.
                    it.key == Key.DirectionDown -> { if (it.type == KeyEventType.KeyDown) entries.moveFocus(focusedItem, 1); true }
                    it.key == Key.DirectionUp -> { if (it.type == KeyEventType.KeyDown) entries.moveFocus(focusedItem, -1); true }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Fixed 420 dp width, capped at 360 dp height; content beyond that scrolls in the inner
        // column.
        Column(
            modifier = Modifier.width(420.dp).heightIn(max = 360.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.large))
                .clip(RoundedCornerShape(AppShapes.large))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.large))
                // The panel consumes its own taps so they do not reach the scrim's dismiss handler.
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(Dimens.padding),
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "Play from a playlist",
                    color = colors.textPrimary,
                    style = AppTypography.title,
                    modifier = Modifier.weight(1f).semantics { heading() },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Registered with closeFocus so Tab cycling and focusedItem recognise the Close
                // button.
                SheetButton("Close", Modifier.focusTracking(focusedItem, closeFocus), onClose)
            }
            // The header line is focusable so it can take the initial focus and be announced as a
            // heading.
            FocusableLine(
                text = playlist.summary.describeOn(sourceName),
                modifier = Modifier.focusTracking(focusedItem, headerFocus).semantics { heading() },
            )

            // weight(1f, fill = false) lets this column shrink to its content but never grow past
            // the space left under the height cap, so long lists scroll.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                playlist.places.forEach { place ->
                    PlaceRow(
                        place = place,
                        modifier = Modifier.focusTracking(focusedItem, rowFocus.getValue(place.playlistId)),
                        onClick = { onPlaylistSelected(place) },
                    )
                }
                // The spinner row appears until the read completes; clearAndSetSemantics replaces
                // the spinner and text with a single spoken label.
                if (!playlist.hasRead) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clearAndSetSemantics { text = AnnotatedString(PlaylistPlaces.loadingLabel(sourceName)) }
                            .padding(vertical = Dimens.gap),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = colors.accentSolid,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = "Loading playlists…",
                            color = colors.textSecondary,
                            style = AppTypography.body,
                        )
                    }
                }
                if (statusText != null) {
                    FocusableLine(statusText, Modifier.focusTracking(focusedItem, fallbackStatusFocus).padding(vertical = Dimens.gap))
                }
                if (playlist.hasRead && playlist.unreadable) {
                    // Focus returns to the header before onRetry runs, so it is not left on a
                    // button that may disappear when the read state changes.
                    SheetButton(
                        "Retry",
                        Modifier.focusTracking(focusedItem, retryFocus),
                        { headerFocus.requestFocus(); onRetry() },
                    )
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first, so focusRequester and onFocusChanged sit ahead of the
 * focusable they observe. A transparent border when unfocused keeps the size unchanged as the ring
 * appears.
 */
@Composable
fun FocusableLine(text: String, modifier: Modifier) {
    val colors = DesktopThemeColors.colors
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Text(
        text = text,
        color = colors.textSecondary,
        style = AppTypography.caption,
        modifier = modifier
            .border(1.dp, if (focused) colors.accentSolid else Color.Transparent, RoundedCornerShape(AppShapes.small))
            .focusable(interactionSource = interaction)
            .padding(horizontal = 2.dp),
    )
}

/** One playlist row; the whole row is clickable. */
@Composable
private fun PlaceRow(place: PlaylistSongPlace, modifier: Modifier, onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    // One interaction source feeds hover, focus and click, so the highlight reflects all three
    // from the same state.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.small))
            .background(if (focused || hovered) colors.focused else Color.Transparent)
            .hoverable(interaction)
            // No ripple; focus and hover show through the background instead.
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics { text = AnnotatedString(place.describe()) }
            .padding(horizontal = Dimens.gap, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(place.name, color = colors.textPrimary, style = AppTypography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            text = place.describeTracks(),
            color = colors.textSecondary,
            style = AppTypography.caption,
            maxLines = 1,
        )
    }
}

/** A secondary button with a focus ring. */
@Composable
fun SheetButton(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Local focus flag drives the ring; the border is always drawn, transparent when unfocused, so
    // the layout does not shift.
    var focused by remember { mutableStateOf(false) }
    RenleVoButton(
        text = text,
        variant = ButtonVariant.SECONDARY,
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused }
            .border(
                2.dp,
                if (focused) DesktopThemeColors.colors.accentSolid else Color.Transparent,
                RoundedCornerShape(AppShapes.button),
            ),
    )
}

/** Attaches [requester] and records it in [current] whenever it gains focus. */
private fun Modifier.focusTracking(current: MutableState<FocusRequester?>, requester: FocusRequester): Modifier =
    this.focusRequester(requester).onFocusChanged { state -> if (state.isFocused) current.value = requester }

/** Moves focus [direction] steps from the focused entry, wrapping around the list. */
private fun List<FocusRequester>.moveFocus(current: MutableState<FocusRequester?>, direction: Int) {
    // indexOf gives -1 when nothing is recorded or the recorded requester is no longer listed;
    // coerceAtLeast treats that as index 0. Adding size keeps the dividend non-negative: with 5
    // entries, start 0 and direction -1 give (0 - 1 + 5) % 5 = 4, the last entry. The list always
    // holds Close and the header, so size is never zero.
    val start = indexOf(current.value).coerceAtLeast(0)
    this[(start + direction + size) % size].requestFocus()
}
