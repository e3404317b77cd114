package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

// Moves compose focus onto the sidebar when [SidebarFocusPolicy] allows it.
@Composable
fun SidebarFocusHandOver(
    focusState: SidebarFocusState?,
    section: NavDestination,
) {
    // Without state there is nothing to focus, so no effect is launched.
    if (focusState == null) return

    // Re-checked before each focus request, since the state may change while
    // the effect is suspended.
    val continueForSection = {
        SidebarFocusPolicy.canHandOverFocus(
            alreadyFocused = focusState.focused,
            section = section,
        )
    }

    // The effect restarts when focus or section changes, which cancels a pending delay and re-runs
    // the checks.
    LaunchedEffect(focusState, focusState.focused, section) {
        if (!continueForSection()) return@LaunchedEffect

        // Wait one frame, request focus, then try once more after 300 ms.
        withFrameNanos { }
        if (continueForSection()) {
            runCatching { focusState.focusRequester.requestFocus() }
        }
        delay(300)
        if (!continueForSection()) return@LaunchedEffect
        runCatching { focusState.focusRequester.requestFocus() }
    }
}
