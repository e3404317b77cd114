/*
 * Exposes the app state's end-of-track sleep timer start as a no-argument callback.
 */
package app.renlevo.desktop

private class EndOfTrackTimerRef(private val appController: AppState) : () -> Unit {
    fun startEndOfTrackTimer() {
        appController.startSleepTimerEndOfTrack()
    }

    override fun invoke() {
        startEndOfTrackTimer()
    }
}
