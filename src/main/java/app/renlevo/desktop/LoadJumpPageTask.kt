/*
 * Suspends the caller until the job returned by the view model's pageLoader completes.
 */
package app.renlevo.desktop

internal class LoadJumpPageTask(
    private val viewModel: DesktopViewModel,
) {
    suspend fun runLoadJump() {
        viewModel.pageLoader().join()
    }
}
