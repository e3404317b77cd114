/*
 * Exposes cancelling the app's sleep timer as a no-argument callback.
 */
package app.renlevo.desktop

private class CancelTimerRef(private val appController: AppState) : () -> Unit {
    fun cancelTimer() {
        appController.cancelSleepTimer()
    }

    override fun invoke() {
        cancelTimer()
    }
}
