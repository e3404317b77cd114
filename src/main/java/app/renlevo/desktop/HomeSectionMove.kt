/*
 * Saves the move of one home section to a new position as the stored home section order in the
 * settings store.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.HomeSection
import app.renlevo.desktop.scenes.HomeShelfHelper

import kotlinx.coroutines.CoroutineScope

/**
 * from and to are indices into sections. HomeShelfHelper.moveShelf returns the moved list, and
 * only each section's name is kept in the saved order.
 */
internal class HomeSectionMove(controller: DesktopViewModel, sections: List<HomeSection>, from: Int, to: Int) {
    private val controller = controller
    private val sections = sections
    private val from = from
    private val to = to
    suspend fun runSuspend(scope: CoroutineScope) {
        // Stores the home section order after moving one section.
        controller.settingsStore().update { s ->
            s.copy(homeSectionOrder = HomeShelfHelper.moveShelf(sections, from, to).map { it.name })
        }
    }
}
