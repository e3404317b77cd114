/*
 * A file-private no-argument callback that cancels the view model's sleep timer.
 */
package app.renlevo.desktop

private class CancelSleepTimerRefThird(private val viewModel: DesktopViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelSleepTimer()
    }
}
