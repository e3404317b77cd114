/*
 * Adapts the view model's startSleepTimerEndOfTrack to a () -> Unit callback.
 */
package app.renlevo.desktop

internal class StartSleepTimerEndOfTrackRef(private val viewModel: DesktopViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startSleepTimerEndOfTrack()
    }
}
