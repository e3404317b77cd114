package app.renlevo.desktop.system

import com.sun.jna.Native
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import java.io.File
import java.util.logging.Logger

/**
 * Holds a `systemd-logind` `idle` inhibitor lock while music is playing, so the machine
 * does not suspend on its own idle timeout mid-playback.
 *
 * Constructor-injectable on both sides so the lifecycle is testable off a bus and off
 * the host's `libc`.
 */
class LogindIdleHold(
    private val inhibit: () -> Int? = ::inhibitOverSystemBus,
    private val closeFd: (Int) -> Unit = ::closeWithLibc,
) : SystemSleepHold {
    private var fd: Int? = null
    private var unavailable = false // once logind has refused, later calls do not ask again

    /** Idempotent, and a no-op once logind has refused. */
    @Synchronized
    override fun acquire(): Boolean {
        if (fd != null) return true
        if (unavailable) return false
        // An exception and a null return are handled alike: both mark logind unavailable for the
        // life of this object.
        val held = runCatching { inhibit() }
            .onFailure {
                logger.info(
                    "Sleep inhibitor: logind did not answer (${it.javaClass.simpleName}). " +
                        "The machine may idle-sleep during playback.",
                )
            }.getOrNull()
        if (held == null) {
            unavailable = true
            return false
        }
        fd = held
        return true
    }

    /** Idempotent. Closing the descriptor drops the lock. */
    @Synchronized
    override fun release() {
        val held = fd ?: return
        // fd is cleared before the close, so a second release is a no-op even if the close throws;
        // a close failure is swallowed.
        fd = null
        runCatching { closeFd(held) }
    }

    internal companion object {
        val logger: Logger = Logger.getLogger(LogindIdleHold::class.java.name)

        /** Null, and logged, when the host has no system bus ([address], else the standard socket). */
        fun inhibitOverSystemBus(address: String? = System.getenv("DBUS_SYSTEM_BUS_ADDRESS")): Int? {
            // Checking the socket first means no connection is attempted on hosts without a system
            // bus.
            if (address == null && !File("/run/dbus/system_bus_socket").exists()) {
                logger.info(
                    "Sleep inhibitor: no system bus on this system. The machine may " +
                        "idle-sleep during playback.",
                )
                return null
            }
            val connection = (address?.let(DBusConnectionBuilder::forAddress) ?: DBusConnectionBuilder.forSystemBus()).withShared(false).build()
            // The lock lasts while the descriptor stays open; the transport closes the one it received
            // with the connection closed below, so a copy of it outlives the connection.
            return try {
                val received = connection.getRemoteObject(
                    "org.freedesktop.login1",
                    "/org/freedesktop/login1",
                    Login1Manager::class.java,
                ).Inhibit("idle", "RenleVo", "Playing music", "block").intFileDescriptor
                Native.load("c", LibC::class.java).dup(received).takeIf { it >= 0 }
            } finally {
                // A failure to close the connection is ignored.
                runCatching { connection.close() }
            }
        }

        /** Drops the lock by closing the descriptor returned by [inhibit]. */
        fun closeWithLibc(fd: Int) {
            Native.load("c", LibC::class.java).close(fd)
        }
    }
}
