package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * Remote face of `org.kde.StatusNotifierWatcher`: only what a client needs.
 */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcherInterface : DBusInterface {
    /**
     * The argument is the item's own bus name, as claimed in startOn.
     */
    fun RegisterStatusNotifierItem(service: String)
}
