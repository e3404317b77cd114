package app.renlevo.android.model

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds a current value and a list of listeners that are invoked with two strings.
 */
object EventBus {
    @Volatile
    var current: String? = null

    /** Provider function returning [current]. */
    val defaultProvider: () -> String? = ::defaultCurrent

    /**
     * Copy-on-write, so dispatch iterates a snapshot and listeners may add listeners mid-dispatch.
     */
    private val listeners = CopyOnWriteArrayList<(String, String) -> Unit>()

    /** Add a listener. */
    fun addListener(listener: (String, String) -> Unit) {
        listeners.add(listener)
    }

    /** Dispatch to all listeners. Failures are isolated per-listener via runCatching. */
    fun dispatch(name: String, payload: String) {
        // A throwing listener does not stop the rest, and its exception is discarded.
        listeners.forEach { listener ->
            runCatching { listener(name, payload) }
        }
    }

    private fun defaultCurrent(): String? = current
}
