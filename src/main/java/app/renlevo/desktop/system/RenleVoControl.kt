/*
 * Declares the app's own D-Bus control interface, where one call takes a request string and
 * returns a reply string.
 */
package app.renlevo.desktop.system

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("app.renlevo.Control")
interface RenleVoControl : DBusInterface {
    @Throws(InterruptedException::class)
    fun Run(request: String): String
}
