/*
 * Publishes the app's tray icon and menu as a StatusNotifierItem over a private session-bus
 * connection, or returns null so the caller can fall back to the AWT tray. The companion's start
 * gathers the icon data and passes it to startOn. startOn checks for a host and exports an item
 * object and a menu object, both of which read the current SniState through published. It then
 * requests the bus name and registers with the watcher. After that, update swaps the shared state
 * and sends change signals, a NameOwnerChanged handler re-registers when the watcher returns, and
 * close tears everything down once.
 */
package app.renlevo.desktop.system.sni

import app.renlevo.desktop.system.Mpris
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Level
import java.util.logging.Logger
import javax.imageio.ImageIO
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The SNI backend lifecycle: verifies a host is present, claims an own bus
 * name, exports Item + Menu, and registers with the watcher. [close] releases
 * all of that again.
 */
internal class StatusNotifierTray private constructor(
    private val connection: DBusConnection,
    private val busName: String,
    initial: SniState,
) : AutoCloseable {
    private val trayLogger = Logger.getLogger(StatusNotifierTray::class.java.name)
    /**
     * Read by both exported objects through published and replaced as a whole by update, so a
     * reader sees one consistent snapshot, revision and icon set.
     */
    private val state = AtomicReference(initial)
    /**
     * Set once by close; update and the re-register handler check it so nothing new is sent or
     * registered after teardown.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Set by watchForWatcherRestarts and closed first in close; null if startup failed before that
     * step.
     */
    private var watcherHandler: AutoCloseable? = null

    /**
     * Publishes [snapshot]. Emits `LayoutUpdated` only when the menu rows are
     * really different (the revision is bumped only then), and `NewToolTip`
     * only when the tooltip changed.
     */
    fun update(snapshot: TraySnapshot) {
        if (closed.get()) return
        var rowsChanged = false
        var tooltipChanged = false
        // The lambda can run more than once under contention, so both flags are reassigned on each
        // run and end up matching the winning comparison. Example: revision 3 with new rows and
        // the same tooltip gives revision 4 and only LayoutUpdated.
        state.updateAndGet { current ->
            rowsChanged = current.snapshot.rows != snapshot.rows
            tooltipChanged = current.snapshot.tooltip != snapshot.tooltip
            if (rowsChanged || tooltipChanged) {
                SniState(
                    snapshot,
                    if (rowsChanged) current.revision + 1 else current.revision,
                    current.iconName,
                    current.pixmaps,
                )
            } else {
                current
            }
        }
        if (rowsChanged) {
            // Read again after the swap, so a concurrent update may already have moved the
            // revision further and this signal then carries the newer number.
            val revision = state.get().revision
            // Parent 0 points the host at the menu root, so it refetches the whole layout.
            emit { DBusMenuInterface.LayoutUpdated("/MenuBar", UInt32(revision), 0) }
        }
        if (tooltipChanged) {
            emit { StatusNotifierItemInterface.NewToolTip("/StatusNotifierItem") }
        }
    }

    /**
     * Passed as a function reference to both exported objects so they serve the latest state, not
     * the state at export time.
     */
    internal fun published(): SniState = state.get()

    /**
     * A failed signal is only logged at FINE: the host keeps stale data until the next change, but
     * update never throws. The interrupt flag is restored so callers can still see it.
     */
    private inline fun emit(build: () -> DBusSignal) {
        try {
            connection.sendMessage(build())
        } catch (t: Throwable) {
            if (t is InterruptedException) Thread.currentThread().interrupt()
            trayLogger.log(Level.FINE, "SNI: could not emit signal", t)
        }
    }

    @Throws(DBusException::class)
    private fun register() {
        // Throws when the watcher is absent; startOn turns that into a failed start, while the
        // restart handler only logs it.
        val watcher = connection.getRemoteObject(
            "org.kde.StatusNotifierWatcher",
            "/StatusNotifierWatcher",
            StatusNotifierWatcherInterface::class.java,
        )
        watcher.RegisterStatusNotifierItem(busName)
    }

    /**
     * Watches for the watcher (re)appearing on the bus and re-registers then,
     * so the icon reappears without restarting the app.
     */
    @Throws(DBusException::class)
    private fun watchForWatcherRestarts() {
        // Fires on every name change; only a non-empty new owner of the watcher name counts, since
        // an empty owner means the name vanished. Registration runs on its own daemon thread
        // instead of the handler's thread.
        watcherHandler = connection.addSigHandler(DBus.NameOwnerChanged::class.java) { change ->
            if (change.name == "org.kde.StatusNotifierWatcher" && change.newOwner.isNotEmpty() && !closed.get()) {
                Thread({
                    try {
                        register()
                    } catch (t: Throwable) {
                        trayLogger.log(Level.INFO, "SNI: could not register with the restarted watcher", t)
                    }
                }, "renlevo-sni-reregister").apply { isDaemon = true }.start()
            }
        }
    }

    override fun close() {
        // compareAndSet makes repeated close calls do nothing. Each step is wrapped so one failure
        // does not skip the rest, and the connection goes last because the earlier steps use it.
        if (!closed.compareAndSet(false, true)) return
        runCatching { watcherHandler?.close() }
        runCatching { connection.releaseBusName(busName) }
        runCatching { connection.unExportObject("/StatusNotifierItem") }
        runCatching { connection.unExportObject("/MenuBar") }
        runCatching { connection.close() }
    }

    companion object {
        private val logger = Logger.getLogger(StatusNotifierTray::class.java.name)

        /**
         * A missing os.name counts as not Linux.
         */
        private fun isLinux(): Boolean =
            (System.getProperty("os.name") ?: "").lowercase().contains("linux")

        /**
         * Whether a status-notifier host is present on the session bus.
         * Checks in a throwaway connection, safe to call before the tray exists.
         */
        fun hostPresentHere(): Boolean {
            if (!isLinux()) return false
            // Without a plausible session bus, do not even try to connect.
            if (!Mpris.sessionBusPlausible()) return false
            // The probe uses its own unshared connection, closed by use; any failure, including an
            // interrupt, reads as no host.
            return try {
                DBusConnectionBuilder.forSessionBus().withShared(false).build().use { conn ->
                    hostPresent(conn)
                }
            } catch (t: Throwable) {
                if (t is InterruptedException) Thread.currentThread().interrupt()
                logger.log(Level.FINE, "SNI: no host check possible", t)
                false
            }
        }

        @Throws(DBusException::class)
        internal fun hostPresent(connection: DBusConnection): Boolean {
            val dbus = connection.getRemoteObject(
                "org.freedesktop.DBus",
                "/org/freedesktop/DBus",
                DBus::class.java,
            )
            // If the watcher does not own its name, the property lookup is skipped entirely.
            val watcherOwned = dbus.NameHasOwner("org.kde.StatusNotifierWatcher")
            if (!watcherOwned) return false
            // Any failure while reading the property becomes null, which hostVerdict does not
            // treat as a veto.
            val registered = runCatching {
                val props = connection.getRemoteObject(
                    "org.kde.StatusNotifierWatcher",
                    "/StatusNotifierWatcher",
                    Properties::class.java,
                )
                val value = props.Get<Any?>("org.kde.StatusNotifierWatcher", "IsStatusNotifierHostRegistered")
                // The reply may come wrapped in a Variant; unwrapping lets hostVerdict compare a
                // plain Boolean.
                if (value is Variant<*>) value.value else value
            }.getOrNull()
            return hostVerdict(watcherOwned, registered)
        }

        /**
         * The host gate. Hosting-ness comes from the watcher owning its name;
         * `IsStatusNotifierHostRegistered` only vetoes when it reads exactly
         * false; a missing or unreadable property does not.
         */
        internal fun hostVerdict(watcherOwned: Boolean, hostRegistered: Any?): Boolean {
            if (!watcherOwned) return false
            // Examples: (true, false) gives false; (true, true), (true, null) and (true, "x") give
            // true; (false, anything) gives false.
            return hostRegistered != false
        }

        /**
         * Starts the SNI tray on the session bus, or returns null when the
         * host is missing or export fails.
         */
        fun start(
            actions: TrayActions,
            snapshot: TraySnapshot,
            dispatch: (Runnable) -> Unit,
        ): StatusNotifierTray? {
            if (!isLinux()) return null
            if (!Mpris.sessionBusPlausible()) return null
            val connection = try {
                // withShared(false) gives the tray a connection of its own that close can shut
                // down without touching other session-bus users.
                DBusConnectionBuilder.forSessionBus().withShared(false).build()
            } catch (t: Throwable) {
                if (t is InterruptedException) Thread.currentThread().interrupt()
                logger.log(Level.INFO, "SNI: no session bus, using the AWT tray", t)
                return null
            }
            // A broken bundled icon resource leaves the item iconless instead
            // of failing the start.
            val pixmaps = runCatching {
                StatusNotifierTray::class.java.getResourceAsStream("/renlevo-logo.png")
                    ?.use { stream -> ImageIO.read(stream) }
                    ?.let { SniIcon.pixmaps(it) }
            }.getOrNull().orEmpty()
            // Any failure falls back to an empty icon name instead of aborting the start.
            val iconName = runCatching { SniIcon.iconNameHere() }.getOrDefault("")
            // startOn takes the connection and pid as arguments, so the bus steps can also run
            // with a connection and pid supplied from outside.
            return startOn(
                connection = connection,
                pid = ProcessHandle.current().pid(),
                actions = actions,
                snapshot = snapshot,
                iconName = iconName,
                pixmaps = pixmaps,
                dispatch = dispatch,
            )
        }

        internal fun startOn(
            connection: DBusConnection,
            pid: Long,
            actions: TrayActions,
            snapshot: TraySnapshot,
            iconName: String,
            pixmaps: List<SniPixmap>,
            dispatch: (Runnable) -> Unit,
        ): StatusNotifierTray? {
            val busName = StatusNotifierNames.itemBusName(pid)
            // Stays null until the tray object exists, so the catch knows whether to close the
            // whole tray or only the bare connection.
            var tray: StatusNotifierTray? = null
            return try {
                // Without a host the connection is closed here; it passes to the tray only once
                // the tray is built.
                if (!hostPresent(connection)) {
                    logger.info("SNI: no StatusNotifierItem host on the session bus, using the AWT tray")
                    runCatching { connection.close() }
                    return null
                }
                // The menu revision starts at 1 and only grows in update.
                val createdTray = StatusNotifierTray(
                    connection = connection,
                    busName = busName,
                    initial = SniState(snapshot, 1, iconName, pixmaps),
                )
                tray = createdTray
                // The objects are exported before the bus name is requested.
                connection.exportObject("/StatusNotifierItem", StatusNotifierItemObject(createdTray::published, actions, dispatch))
                connection.exportObject("/MenuBar", DBusMenuObject(createdTray::published, actions, dispatch))
                // The objects already exist by the time the requested name becomes visible on the
                // bus.
                connection.requestBusName(busName)
                // Registration happens before the restart handler is added, so a failure here
                // aborts the start without leaving a handler behind.
                createdTray.register()
                createdTray.watchForWatcherRestarts()
                logger.info("SNI: registered $busName with org.kde.StatusNotifierWatcher")
                createdTray
            } catch (t: Throwable) {
                if (t is InterruptedException) Thread.currentThread().interrupt()
                logger.log(Level.INFO, "SNI: could not publish the tray item, using the AWT tray", t)
                // Once the tray exists, its close also releases the name, the exports and the
                // connection; before that, only the connection needs closing.
                tray?.close() ?: runCatching { connection.close() }
                null
            }
        }
    }
}
