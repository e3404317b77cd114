package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/**
 * A two-value `com.canonical.dbusmenu` reply: `GetLayout`'s `(u revision, (ia{sv}av) layout)`
 * and `AboutToShowGroup`'s `(ai updatesNeeded, ai idErrors)`.
 */
class DBusMenuReply<A, B>(
    @field:Position(0) val first: A,
    @field:Position(1) val second: B,
) : Tuple()
