/*
 * Passes a minute count to the app state's sleep timer start, acting as an (Int) -> Unit callback.
 */
package app.renlevo.desktop

private class StartTimerRef(private val appController: AppState) : (Int) -> Unit {
    fun startTimer(minutes: Int) {
        appController.startSleepTimer(minutes)
    }

    override fun invoke(p1: Int) {
        startTimer(p1)
    }
}
