/*
 * Unhides every sidebar destination at once by replacing the stored hidden list with an empty one.
 */
package app.renlevo.desktop

internal class SidebarTabsShowAll(
    private val viewModel: DesktopViewModel,
) {
    suspend fun runSuspend() {
        viewModel.settingsStore.update {
            it.copy(
                hiddenDestinations = emptyList(),
            )
        }
    }
}
