/*
 * A no-argument callback that calls startSleepTimerEndOfTrack on its view model.
 */
package app.renlevo.desktop

internal class StartSleepTimerEndOfTrackRefSecond(private val viewModel: DesktopViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startSleepTimerEndOfTrack()
    }
}
