package app.renlevo.desktop.system

/**
 * [SystemSleepHold] for Windows. Registers [HOLDER] with [WindowsAwake.setInhibited] without the
 * display flag, so the system stays awake while the display is free to turn off.
 */
class WindowsSystemSleepHold : SystemSleepHold {

    override fun acquire(): Boolean {
        WindowsAwake.setInhibited(true, HOLDER, display = false)
        // Always true, even when setInhibited returns silently off Windows or without kernel32.
        return true
    }

    override fun release() {
        // Removes only this holder; the display flag does not matter on removal.
        WindowsAwake.setInhibited(false, HOLDER, display = false)
    }

    private companion object {
        // Distinct from WindowsAwake's default "playback" holder name, so the two holds are
        // tracked separately.
        const val HOLDER = "system-sleep"
    }
}
