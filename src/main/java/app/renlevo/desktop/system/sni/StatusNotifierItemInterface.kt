package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.exceptions.DBusException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/** `org.kde.StatusNotifierItem` — the item's method and signal surface. */
@DBusInterfaceName("org.kde.StatusNotifierItem")
internal interface StatusNotifierItemInterface : DBusInterface {
    /**
     * The capitalized names are the D-Bus member names, which dbus-java takes from the method
     * names.
     */
    fun ContextMenu(x: Int, y: Int)
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)

    /**
     * These signals carry only the object path and no arguments.
     */
    class NewTitle @Throws(DBusException::class) constructor(path: String) : DBusSignal(path)
    class NewIcon @Throws(DBusException::class) constructor(path: String) : DBusSignal(path)
    class NewToolTip @Throws(DBusException::class) constructor(path: String) : DBusSignal(path)

    /** Status is a plain string on the wire; signal params must be DBus-serializable. */
    class NewStatus @Throws(DBusException::class) constructor(path: String, status: String) : DBusSignal(path, status)
}
