package app.renlevo.desktop.system

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32

/**
 * The freedesktop `org.freedesktop.ScreenSaver` D-Bus interface, used to keep the
 * screen awake.
 */
@DBusInterfaceName("org.freedesktop.ScreenSaver")
interface FreedesktopScreenSaver : DBusInterface {
    /**
     * Returns a cookie that must be passed to UnInhibit to end the inhibition.
     */
    fun Inhibit(applicationName: String, reason: String): UInt32
    fun UnInhibit(cookie: UInt32)
}
