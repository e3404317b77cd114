package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.exceptions.DBusException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The `com.canonical.dbusmenu` D-Bus interface that tray menus are exported over: the tree of
 * entries (`GetLayout`), activation (`Event`), and the batched `…Group` variants. See
 * [DBusMenuObject] for the implementation.
 */
@DBusInterfaceName("com.canonical.dbusmenu")
interface DBusMenuInterface : DBusInterface {
    /**
     * Replies with the current revision and the requested node; a recursionDepth of -1 returns the
     * whole subtree in one call.
     */
    fun GetLayout(
        parentId: Int,
        recursionDepth: Int,
        propertyNames: List<String>,
    ): DBusMenuReply<UInt32, DBusMenuLayoutItem>

    fun GetGroupProperties(
        ids: List<Int>,
        propertyNames: List<String>,
    ): List<DBusMenuItemProperties>

    fun GetProperty(
        id: Int,
        name: String,
    ): Variant<*>

    fun Event(
        id: Int,
        eventId: String,
        data: Variant<*>,
        timestamp: UInt32,
    )

    /**
     * Returns the ids among events that match no menu item; events for the other ids are still
     * handled.
     */
    fun EventGroup(events: List<DBusMenuEventStruct>): List<Int>

    fun AboutToShow(id: Int): Boolean

    /**
     * The reply pairs the ids needing an update with the ids that were not found.
     */
    fun AboutToShowGroup(ids: List<Int>): DBusMenuReply<List<Int>, List<Int>>

    /** Emitted when the menu's content changes. */
    class LayoutUpdated
        @Throws(DBusException::class)
        constructor(
            path: String,
            revision: UInt32,
            parent: Int,
        ) : DBusSignal(path, revision, parent)
}
