/*
 * Adapts the view model's cancelSleepTimer to a plain () -> Unit callback.
 */
package app.renlevo.desktop

internal class CancelSleepTimerRef(private val viewModel: DesktopViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelSleepTimer()
    }
}
