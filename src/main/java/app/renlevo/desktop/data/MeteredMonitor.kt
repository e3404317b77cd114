package app.renlevo.desktop.data

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** Watches NetworkManager over the system bus for whether the link is metered. */
class MeteredMonitor(
    private val osName: String = System.getProperty("os.name").orEmpty(),
    private val systemBusPlausible: () -> Boolean = ::hasSystemBusSocket,
    /** How often NetworkManager's properties are re-read, in seconds;
     *  PropertiesChanged catches changes in between. */
    private val rereadEverySeconds: Long = 60L,
    private val systemBus: () -> DBusConnection = { DBusConnectionBuilder.forSystemBus().build() }
) {
    private val mutableState = MutableStateFlow(NetworkReading.UNKNOWN)
    val state: StateFlow<NetworkReading> = mutableState.asStateFlow()

    private val started = AtomicBoolean()
    private var connection: DBusConnection? = null

    /** Safe to call more than once; the reads run on a daemon thread because
     *  they block on the system bus. */
    fun start() {
        // Only the first call goes on; later calls return at once, even while the first reading is
        // still pending.
        if (!started.compareAndSet(false, true)) return
        // Off Linux, or with no system bus socket, no thread starts and the state is set once
        // here.
        if (!osName.contains("linux", ignoreCase = true) || !systemBusPlausible()) {
            // No NetworkManager in sight: count the link as unmetered.
            mutableState.value = NetworkReading.ONLINE_UNMETERED
            return
        }
        // While NetworkManager keeps answering, this thread never returns; as a daemon it does not
        // hold the process open.
        thread(
            name = "renlevo-network-metering",
            isDaemon = true,
            block = { fallbackUnmetered() }
        )
    }

    /** Starts watching if needed and answers from the current reading once it
     *  is known, waiting up to [timeoutMs] for a known one otherwise. A timeout
     *  keeps the previous reading. */
    suspend fun checkMetered(timeoutMs: Long = 300L): Boolean {
        start()
        // A known reading answers without suspending at all.
        val current = mutableState.value
        if (current.known) {
            return current.allowsDownloads()
        }
        val next = withTimeoutOrNull(timeoutMs) {
            mutableState.first { it.known }
        }
        return (next ?: current).allowsDownloads()

    }


    // Property values may come back inside a Variant or as the D-Bus
    // library's own wrapper types, so land them as a plain long.
    private fun asLong(value: Any?): Long? {
        // Variants are unwrapped recursively until a number, or something with no numeric form,
        // remains.
        return when (value) {
            is Variant<*> -> asLong(value = value.value)
            is UInt32 -> value.toLong()
            is Number -> value.toLong()
            else -> null
        }
    }

    private fun readMeteredState(properties: Properties): NetworkReading {
        // Each property is read on its own, so one failed Get leaves only that value null.
        val networkState = runCatching {
            asLong(value = properties.Get<Any>(NETWORK_MANAGER, "State"))
        }.getOrNull()
        val metered = runCatching {
            asLong(value = properties.Get<Any>(NETWORK_MANAGER, "Metered"))
        }.getOrNull()

        return NetworkReading.fromLimits(networkState, metered)

    }

    /** Reads the link once, watches it, and re-reads it every
     *  [rereadEverySeconds]. Returns false when the bus would not answer or
     *  no reading was ever known; the thread otherwise lives for the process. */
    private fun watchNetworkManager(): Boolean {
        val bus = runCatching { systemBus() }.getOrNull()
            ?: return false
        connection = bus
        return runCatching {
            val properties = bus.getRemoteObject(
                NETWORK_MANAGER,
                NETWORK_MANAGER_PATH,
                Properties::class.java
            )
            // Read once before subscribing, so the state is set even if no change signal ever
            // arrives.
            mutableState.value = readMeteredState(properties)
            bus.addSigHandler(Properties.PropertiesChanged::class.java) { signal ->
                onPropertiesChanged(properties, signal)
            }
            // This loop ends only by an exception, an interrupted sleep included, which lands in
            // onFailure below.
            while (true) {
                Thread.sleep(rereadEverySeconds * 1_000L)
                // A failed re-read keeps the previous reading rather than dropping to unknown.
                mutableState.value = runCatching {
                    readMeteredState(properties)
                }.getOrDefault(mutableState.value)
            }
        }.onFailure {
            // Closing can fail too; that failure is swallowed so the known-reading check below
            // still runs.
            runCatching { bus.close() }
            connection = null
            // A read that made it keeps its answer; the caller only decides
            // on the fallback when nothing ever did.
            return mutableState.value.known
        }.isSuccess
    }

    // Only signals from NetworkManager's own object trigger a re-read.
    private fun onPropertiesChanged(
        properties: Properties,
        signal: Properties.PropertiesChanged
    ) {
        if (signal.getInterfaceName() != NETWORK_MANAGER ||
            signal.getPath() != NETWORK_MANAGER_PATH
        ) {
            return
        }
        mutableState.value = runCatching {
            readMeteredState(properties)
        }.getOrDefault(mutableState.value)
    }

    private fun fallbackUnmetered() {
        // Falls back only when no reading was ever known; a known reading followed by a lost bus
        // is left as it stands.
        if (!watchNetworkManager()) {
            println("[network] NetworkManager not answering, link counted as unmetered")
            mutableState.value = NetworkReading.ONLINE_UNMETERED
        }
    }

    private companion object {
        const val NETWORK_MANAGER = "org.freedesktop.NetworkManager"
        const val NETWORK_MANAGER_PATH = "/org/freedesktop/NetworkManager"

        // The system bus socket sits at one of these two paths, unless DBUS_SYSTEM_BUS_ADDRESS names another.
        fun hasSystemBusSocket(): Boolean {
            val socket = File("/run/dbus/system_bus_socket")
            val legacySocket = File("/var/run/dbus/system_bus_socket")
            return System.getenv("DBUS_SYSTEM_BUS_ADDRESS") != null || socket.exists() || legacySocket.exists()
        }
    }
}
