/*
 * An (Int) -> Unit callback that forwards minutes to startSleepTimer.
 */
package app.renlevo.desktop

internal class StartSleepTimerRefSecond(private val viewModel: DesktopViewModel) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        viewModel.startSleepTimer(minutes)
    }
}
