/*
 * Wraps cancelling the view model's sleep timer as a no-argument function value.
 */
package app.renlevo.desktop

class CancelSleepTimerRef2(val receiver: DesktopViewModel) : () -> Unit {
    fun cancel() { receiver.cancelSleepTimer() }
    override fun invoke() = cancel()
}
