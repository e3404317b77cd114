package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Opens the sidebar tab [destination]: the routes opened from the last tab are dropped, the
 * open detail ([detailOpen]) and the tab's filter ([filterOpen], [filterText]) close, and the
 * view model goes to the tab.
 */
fun handleSourceChange(
    appController: DesktopViewModel,
    routes: SnapshotStateList<LibraryRoute>,
    filterOpen: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    filterText: MutableState<String>,
    sourceState: MutableState<NavDestination>,
    destination: NavDestination,
) {
    routes.clear()
    filterOpen.value = false
    detailOpen.value = false
    filterText.value = ""
    sourceState.value = destination
    appController.navigate(destination, clear = true)
}

/** Another name for [handleSourceChange]. */
fun open(
    appController: DesktopViewModel,
    routes: SnapshotStateList<LibraryRoute>,
    filterOpen: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    filterText: MutableState<String>,
    sourceState: MutableState<NavDestination>,
    destination: NavDestination,
) = handleSourceChange(appController, routes, filterOpen, detailOpen, filterText, sourceState, destination)
