package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/**
 * One node of the dbusmenu tree on the wire: `(i id, a{sv} properties, av children)` with the
 * children variants typed `(ia{sv}av)`.
 */
class DBusMenuLayoutItem(
    @field:Position(0) val id: Int,
    @field:Position(1) val properties: Map<String, Variant<*>>,
    @field:Position(2) val children: List<Variant<*>>,
) : Struct()
