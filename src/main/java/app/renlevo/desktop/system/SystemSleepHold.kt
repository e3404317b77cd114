package app.renlevo.desktop.system

/**
 * A platform hold that keeps the machine from sleeping while it is held. Locking is
 * [ScreenSaverInhibitor]'s job, not this one's.
 */
interface SystemSleepHold {
    /** Takes the hold. Returns true if it is now held. */
    fun acquire(): Boolean
    /** Releases the hold if held. */
    fun release()
}
