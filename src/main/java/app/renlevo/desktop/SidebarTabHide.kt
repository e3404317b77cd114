/*
 * Hides a sidebar destination by appending its name to the stored hidden list, even if it is
 * already there.
 */
package app.renlevo.desktop

internal class SidebarTabHide(
    private val viewModel: DesktopViewModel,
    private val tag: NavDestination,
) {
    suspend fun runSuspend() {
        viewModel.settingsStore.update {
            it.copy(
                hiddenDestinations = it.hiddenDestinations + tag.name,
            )
        }
    }
}
