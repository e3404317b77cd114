/*
 * Answers `com.canonical.dbusmenu` calls and property reads for the single object at `/MenuBar`.
 * Each query reads the current SniState through stateProvider and passes its rows to
 * DBusMenuLayout, which builds a MenuNode tree. The companion functions then marshal that tree
 * into DBusMenuLayoutItem structs and typed Variants. A click resolves its wire id through
 * TrayRowId.ofDBusId and hands TrayMenu.perform to dispatch. Apart from the logger, the object
 * holds no state between calls.
 */
package app.renlevo.desktop.system.sni

import java.util.logging.Level
import java.util.logging.Logger

import org.freedesktop.dbus.errors.UnknownProperty
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Exports one menu tree at `/MenuBar`. Every request is a pure lookup into a tree built afresh
 * from the rows [stateProvider] returns; [dispatch] runs the activations.
 */
internal class DBusMenuObject(
    private val stateProvider: () -> SniState,
    private val actions: TrayActions,
    private val dispatch: (Runnable) -> Unit,
) : DBusMenuInterface,
    Properties {
        private val logger = Logger.getLogger(DBusMenuObject::class.java.name)

        override fun getObjectPath(): String = "/MenuBar"

        override fun isRemote(): Boolean = false

        @Suppress("unused")
        override fun GetLayout(
            parentId: Int,
            recursionDepth: Int,
            propertyNames: List<String>,
        ): DBusMenuReply<UInt32, DBusMenuLayoutItem> {
            // The state is read once, so the revision and the rows in one reply come from the same
            // SniState value.
            val state = stateProvider()
            // A null result is a D-Bus error; it occurs when parentId is neither 0 nor the id of a
            // top-level row. A recursionDepth of -1 expands the whole tree.
            val root =
                DBusMenuLayout.layout(state.snapshot.rows, parentId, recursionDepth, propertyNames)
                    ?: throw DBusExecutionException("No menu item $parentId")
            return DBusMenuReply(UInt32(state.revision), toStruct(root))
        }

        @Suppress("unused")
        override fun GetGroupProperties(
            ids: List<Int>,
            propertyNames: List<String>,
        ): List<DBusMenuItemProperties> =
            DBusMenuLayout
                .groupProperties(stateProvider().snapshot.rows, ids, propertyNames)
                .map { (id, props) -> DBusMenuItemProperties(id, toVariants(props)) }

        @Suppress("unused")
        override fun GetProperty(
            id: Int,
            name: String,
        ): Variant<*> {
            // With a single id, groupProperties returns an empty list only for an unknown id. With
            // a single name, the map holds at most that key.
            val (_, props) =
                DBusMenuLayout
                    .groupProperties(stateProvider().snapshot.rows, listOf(id), listOf(name))
                    .firstOrNull() ?: throw DBusExecutionException("No menu item $id")
            // A node lacks a key it never sets, so this fails even for a known item. For example,
            // asking for "enabled" on an enabled item fails, because node() stores "enabled" only
            // when it is false.
            val value = props[name] ?: throw DBusExecutionException("No property $name on item $id")
            return toVariant(value)
        }

        @Suppress("unused")
        override fun Event(
            id: Int,
            eventId: String,
            data: Variant<*>,
            timestamp: UInt32,
        ) = handleEvent(id, eventId)

        @Suppress("unused")
        override fun EventGroup(events: List<DBusMenuEventStruct>): List<Int> {
            // Reports invalid ids: events for items that are not among the current rows.
            // The root (0) is always valid.
            val rows = stateProvider().snapshot.rows
            val invalid = ArrayList<Int>()
            for (event in events) {
                // Id 0 always passes. Any other id must equal some current row's dbusId. Each
                // failing event is reported, so duplicate bad ids appear more than once.
                if (event.id != 0 && rows.all { it.id.dbusId != event.id }) {
                    invalid.add(event.id)
                    continue
                }
                // Valid events still pass through handleEvent, which drops any event that is not
                // "clicked" and re-reads the rows each time.
                handleEvent(event.id, event.eventId)
            }
            return invalid
        }

        /**
         * Returning false tells the client that no layout update is needed before the menu is
         * shown.
         */
        @Suppress("unused")
        override fun AboutToShow(id: Int): Boolean = false

        @Suppress("unused")
        override fun AboutToShowGroup(ids: List<Int>): DBusMenuReply<List<Int>, List<Int>> =
            DBusMenuReply(ArrayList(), ArrayList())

        /** Only `clicked` events act; the activation runs through [dispatch]. */
        private fun handleEvent(
            id: Int,
            eventId: String,
        ) {
            if (eventId != "clicked") return
            // Ids that map to no row id are ignored.
            val rowId = TrayRowId.ofDBusId(id) ?: return
            val rows = stateProvider().snapshot.rows
            // runCatching only catches exceptions thrown while dispatch itself is called. If
            // dispatch runs the Runnable later, failures inside TrayMenu.perform are not logged
            // here.
            runCatching { dispatch { TrayMenu.perform(rowId, rows, actions) } }
                .onFailure { logger.log(Level.WARNING, "dbusmenu: clicked $id failed", it) }
        }

        // Properties.

        override fun <A : Any?> Get(
            interfaceName: String,
            propertyName: String,
        ): A {
            // Properties on any interface other than dbusmenu are rejected with UnknownProperty.
            if (interfaceName != "com.canonical.dbusmenu") {
                throw UnknownProperty("No interface $interfaceName")
            }
            // The stored Variant is returned as A unchecked, so the caller's expected type is not
            // verified here.
            @Suppress("UNCHECKED_CAST")
            return (
                menuProperties()[propertyName]
                    ?: throw UnknownProperty("No property $propertyName on $interfaceName")
            ) as A
        }

        /**
         * An unknown interface yields an empty map here, unlike Get, which throws.
         */
        override fun GetAll(interfaceName: String): Map<String, Variant<*>> =
            if (interfaceName == "com.canonical.dbusmenu") menuProperties() else mutableMapOf()

        // Setters are ignored: every dbusmenu property we export is fixed.
        override fun <A : Any?> Set(
            interfaceName: String,
            propertyName: String,
            value: A,
        ) = Unit

        /**
         * Each of these functions builds new values per call and reads no instance state.
         */
        companion object {
            /** The `com.canonical.dbusmenu` properties exported by the menu object. */
            fun menuProperties(): Map<String, Variant<*>> =
                linkedMapOf(
                    "Version" to Variant(UInt32(3L), "u"),
                    "TextDirection" to Variant("ltr", "s"),
                    "Status" to Variant("normal", "s"),
                    "IconThemePath" to Variant(mutableListOf<String>(), "as"),
                )

            /** Recursive marshalling of one reply. */
            fun toStruct(node: MenuNode): DBusMenuLayoutItem =
                DBusMenuLayoutItem(
                    id = node.id,
                    properties = toVariants(node.properties),
                    children = node.children.map { Variant(toStruct(it), "(ia{sv}av)") },
                )

            fun toVariants(props: Map<String, MenuValue>): Map<String, Variant<*>> =
                props.mapValues { (_, value) -> toVariant(value) }

            /**
             * Text values are marshalled with D-Bus signature "s" and Bool values with "b".
             */
            fun toVariant(value: MenuValue): Variant<*> =
                when (value) {
                    is MenuValue.Text -> Variant(value.value, "s")
                    is MenuValue.Bool -> Variant(value.value, "b")
                }
        }
    }
