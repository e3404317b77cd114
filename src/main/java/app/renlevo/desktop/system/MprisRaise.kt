package app.renlevo.desktop.system

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import java.util.Locale

/**
 * Asks an already-running Renlevo instance to raise its window through the MPRIS root interface.
 */
object MprisRaise {
    /** Best-effort activation. Returns false off Linux or when any D-Bus call fails. */
    fun raiseRunningWindow(): Boolean {
        // A missing os.name becomes an empty string and counts as non-Linux.
        val isLinux = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT).contains("linux")
        if (!isLinux) return false
        return try {
            // Declared outside the inner try so the finally can close it. It stays null when
            // build() throws.
            var connection: DBusConnection? = null
            try {
                connection = DBusConnectionBuilder.forSessionBus().build()
                connection
                    .getRemoteObject(MprisProperties.BUS_NAME, "/org/mpris/MediaPlayer2", MprisRootInterface::class.java)
                    .Raise()
                true
            } finally {
                // Closing is best-effort; a failure here does not change the result.
                runCatching { connection?.close() }
            }
        } catch (e: Throwable) {
            // Catching Throwable keeps this a plain false for callers.
            false
        }
    }
}
