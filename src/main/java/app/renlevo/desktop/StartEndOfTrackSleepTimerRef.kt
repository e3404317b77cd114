/*
 * Wraps starting the end-of-track sleep timer as a no-argument function value.
 */
package app.renlevo.desktop

class StartEndOfTrackSleepTimerRef(val receiver: DesktopViewModel) : () -> Unit {
    fun startEndOfTrack() = receiver.startSleepTimerEndOfTrack()
    override fun invoke() = startEndOfTrack()
}
