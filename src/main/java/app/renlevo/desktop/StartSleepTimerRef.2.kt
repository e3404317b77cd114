package app.renlevo.desktop

/**
 * Passes minutes unchanged to startSleepTimer; no range check happens here.
 */
class StartSleepTimerRef(val receiver: DesktopViewModel) : (Int) -> Unit {
    fun start(minutes: Int) { receiver.startSleepTimer(minutes) }
    override fun invoke(minutes: Int) = start(minutes)
}
