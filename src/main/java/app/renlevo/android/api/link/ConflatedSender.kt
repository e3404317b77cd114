package app.renlevo.android.api.link

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends the latest submitted value, waiting [intervalMs] after each send. Values submitted while a
 * send is pending or running are coalesced, so only the last one goes out.
 */
class ConflatedSender(
    private val scope: CoroutineScope,
    private val intervalMs: Long,
    private val send: suspend (Int) -> Unit
) {
    /**
     * Guards pending and scheduled; both are only touched under this lock.
     */
    private val lock = Any()
    private var pending: Int? = null
    /**
     * True while a send loop is running or about to start, so at most one loop runs at a time.
     */
    private var scheduled = false

    /** Safe from any thread. Keeps whichever value came last before the send went out. */
    fun submit(value: Int) {
        synchronized(lock) {
            pending = value
            // A running loop will pick up the new value, so there is no need to launch another.
            if (scheduled) return
            scheduled = true
        }
        // The loop is launched outside the lock, so submit never holds it while starting a
        // coroutine.
        scope.launch {
            while (true) {
                val value = synchronized(lock) {
                    val next = pending
                    pending = null
                    if (next == null) scheduled = false // caught up, the next submit launches a new loop
                    next
                } ?: return@launch
                try {
                    send(value)
                } catch (t: Throwable) {
                    try {
                        delay(intervalMs) // wait out the interval before rethrowing
                    } finally {
                        synchronized(lock) { scheduled = false } // the next submit launches a new loop
                    }
                    throw t
                }
                // Values submitted during this wait overwrite each other; only the last is sent
                // next.
                delay(intervalMs)
            }
        }
    }

    companion object
}
