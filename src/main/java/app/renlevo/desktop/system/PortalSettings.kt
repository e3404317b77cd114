/*
 * Declares the D-Bus proxy for the freedesktop Settings portal, capitalising member names to match
 * the D-Bus method and signal names.
 */
package app.renlevo.desktop.system

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.exceptions.DBusException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/** The freedesktop Settings portal: reads a setting and signals its changes. */
@DBusInterfaceName("org.freedesktop.portal.Settings")
interface PortalSettings : DBusInterface {
    /**
     * Returns the value for the namespace and key, wrapped in a D-Bus variant.
     */
    fun Read(namespace: String, key: String): Variant<*>

    /**
     * The arguments go to DBusSignal in the order namespace, key, value, so they must keep that
     * order.
     */
    class SettingChanged @Throws(DBusException::class) constructor(
        path: String,
        val namespace: String,
        val key: String,
        val value: Variant<*>,
    ) : DBusSignal(path, namespace, key, value)
}
