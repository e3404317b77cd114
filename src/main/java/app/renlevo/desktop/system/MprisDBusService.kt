/*
 * Publishes the player on the D-Bus session bus under the MPRIS object path and bus name, and
 * sends change signals. The constructor opens a session connection, exports an MprisDBusObject
 * that reads the shared state reference, and claims the bus name. If either step fails, the
 * connection is closed and the error is rethrown. update replaces the state and announces only the
 * properties that differ from the last announced set, while notifySeeked sends a Seeked signal.
 * Both stop once close has run, and close acts only on its first call.
 */
package app.renlevo.desktop.system

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Level
import java.util.logging.Logger

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusException
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.messages.DBusSignal

/** A live MPRIS service backed by a D-Bus session connection. */
class MprisDBusService
    @Throws(DBusException::class)
    constructor(
        commands: MprisCommands,
        identity: MprisIdentity,
        initialState: MprisPlayerState,
    ) : MprisService {
        private val logger = Logger.getLogger(MprisDBusService::class.java.name)
        private val state = AtomicReference(initialState)
        // Starts from initialState's properties, so the first update announces only what has moved
        // since construction.
        private var lastAnnounced: Map<String, MprisValue> = MprisProperties.changedPlayerProperties(initialState)
        private val closed = AtomicBoolean(false)

        private val connection: DBusConnection =
            DBusConnectionBuilder
                .forSessionBus()
                .build()

        override val status: MprisStatus = MprisStatus.Connected

        init {
            // Passing state::get lets D-Bus property reads see each update without exporting the
            // object again.
            val dbusObject = MprisDBusObject("/org/mpris/MediaPlayer2", identity, state::get, commands)
            try {
                connection.exportObject("/org/mpris/MediaPlayer2", dbusObject)
                connection.requestBusName("org.mpris.MediaPlayer2.renlevo")
            } catch (e: Throwable) {
                // A failure while closing is swallowed so that the original export or name error
                // is the one that propagates.
                runCatching { connection.close() }
                throw e
            }
        }

        override fun update(state: MprisPlayerState) {
            if (closed.get()) return
            this.state.set(state)
            val current = MprisProperties.changedPlayerProperties(state)
            val changed =
                synchronized(this) {
                    // Comparing and replacing inside one lock keeps lastAnnounced consistent
                    // across concurrent callers. For example, with last {A=1, B=2} and current
                    // {A=1, B=3}, only {B=3} is sent.
                    current.filterTo(mutableMapOf()) { (key, value) -> lastAnnounced[key] != value }
                        .also { if (it.isNotEmpty()) lastAnnounced = current }
                }
            if (changed.isEmpty()) return
            emit {
                Properties.PropertiesChanged(
                    "/org/mpris/MediaPlayer2",
                    "org.mpris.MediaPlayer2.Player",
                    changed.mapValues { (_, value) -> value.toVariant() },
                    emptyList(),
                )
            }
        }

        override fun notifySeeked(positionMs: Long) {
            if (closed.get()) return
            emit {
                MprisPlayerInterface.Seeked(
                    "/org/mpris/MediaPlayer2",
                    MprisProperties.millisToMicros(positionMs),
                )
            }
        }

        // build runs inside the try, so errors raised while building or sending are logged at FINE
        // and never reach callers; an interrupt flag is restored.
        private inline fun emit(build: () -> DBusSignal) {
            try {
                connection.sendMessage(build())
            } catch (e: Throwable) {
                if (e is InterruptedException) Thread.currentThread().interrupt()
                logger.log(Level.FINE, "MPRIS: could not emit signal", e)
            }
        }

        override fun close() {
            // compareAndSet lets only the first caller tear down, and each runCatching lets the
            // later steps run even when an earlier one fails.
            if (!closed.compareAndSet(false, true)) return
            runCatching { connection.releaseBusName("org.mpris.MediaPlayer2.renlevo") }
            runCatching { connection.unExportObject("/org/mpris/MediaPlayer2") }
            runCatching { connection.close() }
        }
    }
