package app.renlevo.desktop.system.sni

import java.util.logging.Level
import java.util.logging.Logger

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.errors.UnknownProperty
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/**
 * The `org.kde.StatusNotifierItem` object:
 *  - `Category` "ApplicationStatus", `Id` "renlevo", `Title` "RenleVo";
 *  - `Status` "Active";
 *  - `IconName` plus an `IconPixmap` built from the state's pixmaps;
 *  - `ItemIsMenu` false + `Menu` pointing at the menu path; left-click ([Activate]) opens the
 *    window, middle-click ([SecondaryActivate]) toggles play/pause.
 *
 * Properties are served by hand through [Properties], computed from [stateProvider] on every
 * read. Actions are handed to [dispatch] as [Runnable]s.
 */
internal class StatusNotifierItemObject(
    private val stateProvider: () -> SniState,
    private val actions: TrayActions,
    private val dispatch: (Runnable) -> Unit,
) : StatusNotifierItemInterface, Properties {
    private val logger = Logger.getLogger(StatusNotifierItemObject::class.java.name)

    override fun getObjectPath(): String = StatusNotifierNames.ITEM_PATH

    override fun isRemote(): Boolean = false

    // --- org.freedesktop.DBus.Properties ----------------------------------------------

    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(
        interfaceName: String,
        propertyName: String,
    ): A {
        // Only the item interface has properties here; any other interface name is rejected.
        if (interfaceName != StatusNotifierNames.ITEM_INTERFACE) {
            throw UnknownProperty("No interface $interfaceName")
        }
        // State is read afresh on every call. A name missing from the map raises UnknownProperty
        // instead of returning null. The cast is unchecked, so the caller receives a Variant.
        return (
            properties(stateProvider())[propertyName]
                ?: throw UnknownProperty("No property $propertyName on $interfaceName")
        ) as A
    }

    /**
     * Unlike Get, an unknown interface gives an empty map rather than an error.
     */
    override fun GetAll(interfaceName: String): Map<String, Variant<*>> =
        if (interfaceName == StatusNotifierNames.ITEM_INTERFACE) properties(stateProvider()) else LinkedHashMap()

    // No setter — all of the SNI properties are read-only.
    override fun <A : Any?> Set(
        interfaceName: String,
        propertyName: String,
        value: A,
    ) {
    }

    // --- org.kde.StatusNotifierItem ----------------------------------------------------

    override fun Activate(
        x: Int,
        y: Int,
    ) {
        // The action goes to dispatch, which decides which thread runs it; nothing runs inline in
        // this handler.
        guard("Activate") { dispatch(Runnable { actions.openWindow() }) }
    }

    override fun SecondaryActivate(
        x: Int,
        y: Int,
    ) {
        guard("SecondaryActivate") { dispatch(Runnable { actions.playPause() }) }
    }

    // ContextMenu and Scroll are no-ops.
    override fun ContextMenu(
        x: Int,
        y: Int,
    ) = Unit

    override fun Scroll(
        delta: Int,
        orientation: String,
    ) = Unit

    private inline fun guard(
        operation: String,
        block: () -> Unit,
    ) {
        // Any failure, including one thrown by dispatch itself, is only logged and never reaches
        // the D-Bus caller as an error reply.
        try {
            block()
        } catch (e: Throwable) {
            // Catching Throwable also swallows InterruptedException, so the interrupt flag is set
            // again for code further up this thread.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            logger.log(Level.WARNING, "SNI: $operation failed", e)
        }
    }

    companion object {
        /**
         * The property set as a pure function of [state], used by both [Get] and [GetAll].
         * `IconPixmap` is `a(iiay)`; the tooltip is `(sa(iiay)ss)` with an empty icon.
         */
        fun properties(state: SniState): Map<String, Variant<*>> =
            linkedMapOf(
                "Category" to Variant("ApplicationStatus", "s"),
                "Id" to Variant("renlevo", "s"),
                "Title" to Variant("RenleVo", "s"),
                "Status" to Variant("Active", "s"),
                "WindowId" to Variant(0, "i"),
                "IconThemePath" to Variant("", "s"),
                "IconName" to Variant(state.iconName, "s"),
                "IconPixmap" to
                    Variant(
                        ArrayList(state.pixmaps.map { SniPixmapStruct(it.width, it.height, it.bytes) }),
                        "a(iiay)",
                    ),
                "OverlayIconName" to Variant("", "s"),
                "OverlayIconPixmap" to Variant(ArrayList<SniPixmapStruct>(), "a(iiay)"),
                "AttentionIconName" to Variant("", "s"),
                "AttentionIconPixmap" to Variant(ArrayList<SniPixmapStruct>(), "a(iiay)"),
                "AttentionMovieName" to Variant("", "s"),
                // Empty icon name and pixmaps; the tooltip text goes in the third field.
                "ToolTip" to
                    Variant(
                        SniToolTipStruct("", ArrayList(), state.snapshot.tooltip, ""),
                        "(sa(iiay)ss)",
                    ),
                "ItemIsMenu" to Variant(false, "b"),
                "Menu" to Variant(DBusPath(StatusNotifierNames.MENU_PATH), "o"),
            )
    }
}
