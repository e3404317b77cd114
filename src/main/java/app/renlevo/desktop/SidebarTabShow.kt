/*
 * Unhides a sidebar destination by removing the first matching name from the stored hidden list.
 */
package app.renlevo.desktop

internal class SidebarTabShow(
    private val viewModel: DesktopViewModel,
    private val tag: NavDestination,
) {
    suspend fun runSuspend() {
        viewModel.settingsStore.update {
            it.copy(
                hiddenDestinations = it.hiddenDestinations - tag.name,
            )
        }
    }
}
