/*
 * Wraps a single view-model refresh as a suspendable action.
 */
package app.renlevo.desktop

private class Refresher(
    private val viewModel: DesktopViewModel,
) {
    suspend fun runSuspend() {
        viewModel.refresh()
    }
}
