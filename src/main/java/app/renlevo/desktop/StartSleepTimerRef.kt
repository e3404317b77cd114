/*
 * An (Int) -> Unit callback whose invoke and start both pass minutes to startSleepTimer.
 */
package app.renlevo.desktop

internal class StartSleepTimerRef(private val viewModel: DesktopViewModel) : (Int) -> Unit {
    fun start(minutes: Int) { viewModel.startSleepTimer(minutes) }
    override fun invoke(minutes: Int) = start(minutes)
}
