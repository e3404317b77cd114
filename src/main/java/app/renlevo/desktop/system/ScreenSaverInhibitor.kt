package app.renlevo.desktop.system

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32

/**
 * Holds a screen-saver inhibition while [setInhibited] is `true`, so the screen isn't blanked or
 * locked during playback. On Windows the OS wake lock is used instead. Safe to call repeatedly.
 */
class ScreenSaverInhibitor(
    private val reason: String = "Music is playing",
    private val holder: String = "playback",
) {
    private var connection: DBusConnection? = null
    private var saver: FreedesktopScreenSaver? = null
    /**
     * A non-null cookie means an inhibition is held; it is the only handle UnInhibit accepts.
     */
    private var cookie: UInt32? = null
    /**
     * Once set, every later call returns early, and close does not reset it, so a failure is never
     * retried.
     */
    private var unavailable = false

    @Synchronized
    fun setInhibited(inhibit: Boolean) {
        // Windows: hold the OS wake lock instead of the D-Bus screen saver.
        if (WindowsAwake.isWindows()) {
            WindowsAwake.setInhibited(inhibit, holder)
            return
        }
        if (unavailable) return
        try {
            // Checking the cookie makes repeated true calls a no-op instead of stacking
            // inhibitions.
            if (inhibit && cookie == null) {
                val s = obtain() ?: return
                cookie = s.Inhibit("RenleVo", reason)
            } else if (!inhibit) {
                val c = cookie ?: return
                // Cleared before the call, so a throwing UnInhibit never leaves a stale cookie to
                // release again.
                cookie = null
                saver?.UnInhibit(c)
            }
        } catch (_: Throwable) {
            // No screen-saver service (e.g. a headless session): quietly do nothing.
            unavailable = true
        }
    }

    // Only here when inhibiting is actually wanted and we're not on Windows.
    private fun obtain(): FreedesktopScreenSaver? {
        saver?.let { return it }
        // With no plausible session bus, no connection is attempted and later calls skip straight
        // out.
        Mpris.sessionBusPlausible() || return null.also { unavailable = true }
        val conn = DBusConnectionBuilder.forSessionBus().build().also { connection = it }
        return conn
            .getRemoteObject(
                "org.freedesktop.ScreenSaver",
                "/org/freedesktop/ScreenSaver",
                FreedesktopScreenSaver::class.java,
            ).also { saver = it }
    }

    /** Releases any held inhibition and closes the D-Bus connection. Call on shutdown. */
    @Synchronized
    fun close() {
        if (WindowsAwake.isWindows()) {
            WindowsAwake.setInhibited(false, holder)
            return
        }
        try {
            // Failures are ignored so the connection below still gets closed.
            cookie?.let { saver?.UnInhibit(it) }
        } catch (_: Throwable) {
        }
        cookie = null
        try { connection?.close() } catch (_: Throwable) {}
        connection = null
        saver = null
    }
}
