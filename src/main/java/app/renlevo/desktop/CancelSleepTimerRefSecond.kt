/*
 * Each invoke of this callback calls cancelSleepTimer once on its view model.
 */
package app.renlevo.desktop

internal class CancelSleepTimerRefSecond(private val viewModel: DesktopViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelSleepTimer()
    }
}
