package app.renlevo.desktop.system

import org.freedesktop.dbus.FileDescriptor
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * The one `org.freedesktop.login1.Manager` member the sleep inhibitor calls.
 */
@DBusInterfaceName("org.freedesktop.login1.Manager")
internal interface Login1Manager : DBusInterface {
    /** Takes an inhibitor lock; the lock is held for as long as the returned descriptor is open. */
    fun Inhibit(what: String, who: String, why: String, mode: String): FileDescriptor
}
