/*
 * Supplies composition-wide values for selected tracks, playback availability, download dimming
 * and downloaded tracks. It also adds a modifier that swallows primary clicks before child
 * elements see them.
 */
package app.renlevo.desktop

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Static local: a new set recomposes the whole providing subtree. The empty default lets readers
 * skip null checks.
 */
val localSelectedTrackIds = staticCompositionLocalOf<Set<String>> { emptySet() }

/**
 * A null default means no provider sits above, so readers must handle its absence.
 */
val localPlaybackAvailability = compositionLocalOf<PlaybackAvailability?> { null }

val localDownloadDimState = compositionLocalOf<DownloadDimState?> { null }

val localDownloadedTrackIds = staticCompositionLocalOf<Set<String>> { emptySet() }

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
// Swallows primary-button (or button-less) press/release events in the initial pass.
fun Modifier.consumePrimaryClicks(): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass runs before descendants, so consuming here hides the event from
            // child click handlers.
            val e = awaitPointerEvent(PointerEventPass.Initial)
            if (e.button == null || e.button == PointerButton.Primary) {
                if (e.type == PointerEventType.Press || e.type == PointerEventType.Release) {
                    // Only press and release are consumed, so moves and scrolls still pass
                    // through.
                    e.changes.forEach { it.consume() }
                }
            }
        }
    }
}
