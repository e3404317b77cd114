/*
 * Reorders the sidebar by storing what NavigationTabs.moveLibraryTab returns for the current
 * order, the hidden names, and the start and end positions.
 */
package app.renlevo.desktop

internal class SidebarTabMove(
    private val viewModel: DesktopViewModel,
    private val start: Int,
    private val end: Int,
) {
    suspend fun runSuspend() {
        viewModel.settingsStore.update {
            it.copy(
                sidebarOrder = NavigationTabs.moveLibraryTab(it.sidebarOrder, it.hiddenDestinations, start, end),
            )
        }
    }
}
