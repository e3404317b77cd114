package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Opens the sidebar tab [destination]: the routes opened from the last tab are dropped, the
 * open detail ([flagB]) and the tab's filter ([flagA], [textState]) close, and the
 * view model goes to the tab.
 */
fun handleSourceChange(
    appController: DesktopViewModel,
    routes: SnapshotStateList<LibraryRoute>,
    flagA: MutableState<Boolean>,
    flagB: MutableState<Boolean>,
    textState: MutableState<String>,
    sourceState: MutableState<NavDestination>,
    destination: NavDestination,
) {
    routes.clear()
    flagA.value = false
    flagB.value = false
    textState.value = ""
    sourceState.value = destination
    appController.navigate(destination, clear = true)
}
