/*
 * Bundles the controller with the window's route list, flags, text and source state so a
 * destination can be opened in one call.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Callback that opens the given destination, forwarding to [handleSourceChange]
 * with the captured window state.
 */
class WindowOpenHandler(
    private val appController: DesktopViewModel,
    private val routes: SnapshotStateList<LibraryRoute>,
    private val flagA: MutableState<Boolean>,
    private val flagB: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val sourceState: MutableState<NavDestination>,
) {
    /**
     * Invoking the handler passes these held state objects and the given destination on to
     * handleSourceChange.
     */
    operator fun invoke(destination: NavDestination) = handleSourceChange(
        appController = appController,
        routes = routes,
        flagA = flagA,
        flagB = flagB,
        textState = textState,
        sourceState = sourceState,
        destination = destination,
    )
}
