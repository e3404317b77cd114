package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/**
 * `GetGroupProperties` batch entry: `(i id, a{sv} properties)`.
 */
class DBusMenuItemProperties(
    @field:Position(0) val id: Int,
    @field:Position(1) val properties: Map<String, Variant<*>>,
) : Struct()
