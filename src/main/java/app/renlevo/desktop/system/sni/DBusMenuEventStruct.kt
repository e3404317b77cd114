package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * One `dbusmenu` event in an `EventGroup` call: `(i id, s eventId, v data, u timestamp)`.
 */
class DBusMenuEventStruct(
    @field:Position(0) val id: Int,
    @field:Position(1) val eventId: String,
    @field:Position(2) val data: Variant<*>,
    @field:Position(3) val timestamp: UInt32,
) : Struct()
