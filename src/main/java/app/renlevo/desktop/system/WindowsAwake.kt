/*
 * Keeps Windows awake while any named holder wants it. setInhibited records each holder and
 * whether it needs the display, turns the set into SetThreadExecutionState flags, and queues them
 * for one lazily started daemon thread. That thread makes every native call, since the continuous
 * state belongs to the calling thread. If kernel32 fails to load, the thread sets unavailable and
 * later calls return at once.
 */
package app.renlevo.desktop.system

import com.sun.jna.Library
import com.sun.jna.Native
import java.util.concurrent.LinkedBlockingQueue

object WindowsAwake {
    private const val ES_SYSTEM_REQUIRED = 0x00000001
    private const val ES_DISPLAY_REQUIRED = 0x00000002
    private const val ES_CONTINUOUS = Int.MIN_VALUE

    private interface Kernel32Power : Library {
        fun SetThreadExecutionState(esFlags: Int): Int
    }

    private val queue = LinkedBlockingQueue<Int>()

    @Volatile
    private var worker: Thread? = null

    @Volatile
    private var unavailable = false

    private val holders = LinkedHashMap<String, Boolean>()

    /**
     * With no holders the result is ES_CONTINUOUS alone, which clears the request. Any display
     * holder adds both the system and display bits, while holders that are all non-display add
     * only the system bit.
     */
    internal fun flagsFor(holders: Map<String, Boolean>): Int = when {
        holders.isEmpty() -> ES_CONTINUOUS
        holders.values.any { it } -> (ES_CONTINUOUS or ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED)
        else -> (ES_CONTINUOUS or ES_SYSTEM_REQUIRED)
    }

    fun isWindows(osName: String? = System.getProperty("os.name")): Boolean =
        (osName ?: "").contains("win", ignoreCase = true)

    /**
     * Adds or removes the sleep inhibition of [holder]. While any holder is registered the system
     * stays awake; a holder registered with [display] also keeps the display on.
     */
    @Synchronized
    fun setInhibited(inhibit: Boolean, holder: String = "playback", display: Boolean = true) {
        if (!isWindows() || unavailable) return
        if (inhibit) holders[holder] = display else holders.remove(holder)
        ensureWorker()
        queue.put(flagsFor(holders))
    }

    private fun ensureWorker() {
        if (worker != null) return
        worker = Thread(Runnable {
            val k32 = runCatching { Native.load("kernel32", Kernel32Power::class.java) }.getOrElse {
                unavailable = true
                return@Runnable
            }
            while (true) {
                // An interrupted take throws, becomes null and ends the loop, so the thread stops.
                val flags = runCatching { queue.take() }.getOrNull() ?: break
                runCatching { k32.SetThreadExecutionState(flags) }
            }
        }, "renlevo-windows-awake").apply {
            isDaemon = true
            start()
        }
    }
}
