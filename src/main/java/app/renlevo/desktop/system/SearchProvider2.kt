/*
 * Declares the D-Bus methods as a dbus-java remote interface, whose method names become the D-Bus
 * member names, so their exact spelling matters.
 */
package app.renlevo.desktop.system

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The `org.gnome.Shell.SearchProvider2` contract the GNOME Shell overview search calls.
 */
@DBusInterfaceName("org.gnome.Shell.SearchProvider2")
interface SearchProvider2 : DBusInterface {
    fun GetInitialResultSet(terms: Array<String>): Array<String>

    fun GetSubsearchResultSet(previousResults: Array<String>, terms: Array<String>): Array<String>

    /**
     * Each map holds one result's metadata; values are wrapped in Variant so one map can carry
     * mixed D-Bus types.
     */
    fun GetResultMetas(identifiers: Array<String>): Array<Map<String, Variant<*>>>

    fun ActivateResult(identifier: String, terms: Array<String>, timestamp: UInt32)

    fun LaunchSearch(terms: Array<String>, timestamp: UInt32)
}
