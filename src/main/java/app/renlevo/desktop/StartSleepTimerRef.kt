package app.renlevo.desktop

/**
 * Function object that forwards the minutes argument unchanged to startSleepTimer.
 */
internal class StartSleepTimerRef(private val viewModel: DesktopViewModel) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        viewModel.startSleepTimer(minutes)
    }
}
