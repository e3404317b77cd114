package app.renlevo.desktop.system

/**
 * Holds an OS sleep/idle inhibit lock while audio is playing and releases it when playback stops.
 *
 * The actual OS bridge ([SystemSleepHold]) is only touched on a genuine acquire/release transition,
 * never on every state update, so [update] is safe to call on every position tick from the player.
 */
class PlaybackSleepGuard(
    private val hold: SystemSleepHold,
) {
    private var holding = false

    @Synchronized
    fun isHolding(): Boolean = holding

    @Synchronized
    fun update(playing: Boolean) {
        if (playing) {
            if (!holding) {
                // acquire may fail and return false; holding stays false and the next playing
                // update retries.
                holding = hold.acquire()
            }
        } else {
            if (holding) {
                // Cleared before release, so a throwing release is never attempted twice.
                holding = false
                hold.release()
            }
        }
    }

    @Synchronized
    fun close() {
        if (holding) {
            holding = false
            hold.release()
        }
    }

    companion object {
        /**
         * Every non-Windows platform is assumed to offer logind.
         */
        fun platformHold(): SystemSleepHold =
            if (WindowsAwake.isWindows()) {
                WindowsSystemSleepHold()
            } else {
                LogindIdleHold()
            }
    }
}
