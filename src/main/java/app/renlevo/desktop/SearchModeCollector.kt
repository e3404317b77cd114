/*
 * Watches navigation destinations and clears the search query when TransitionChecks.isTransition
 * reports a change from the previous to the new destination with respect to SEARCH.
 */
package app.renlevo.desktop

import app.renlevo.android.model.TransitionChecks
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class SearchModeCollector(
    private val lastMode: Ref.ObjectRef<NavDestination>,
    private val controller: AppController,
) : FlowCollector<NavDestination> {
    override suspend fun emit(value: NavDestination) {
        if (TransitionChecks.isTransition(lastMode.element, value, NavDestination.SEARCH)) {
            controller.setSearchQuery("")
        }
        // This is updated after the check, so the next emission is compared against this one.
        lastMode.element = value
    }

}
