/*
 * Binds the app state, the back stack, two flags, a text state and the current destination to
 * handleSourceChange. Choosing a destination through this (Destination) -> Unit callback then runs
 * that function. The same state holders are handed over on each call, so any change it makes is
 * seen by their other readers.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class DestinationOpenRef(
    private val appController: AppState,
    private val backStack: SnapshotStateList<LibraryRoute>,
    private val flagA: MutableState<Boolean>,
    private val flagB: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val destinationState: MutableState<Destination>,
) : (Destination) -> Unit {
    fun openDestination(destination: Destination) {
        handleSourceChange(appController, backStack, flagA, flagB, textState, destinationState, destination)
    }

    override fun invoke(p1: Destination) {
        openDestination(p1)
    }
}
