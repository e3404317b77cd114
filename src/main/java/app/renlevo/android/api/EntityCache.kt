package app.renlevo.android.api

import app.renlevo.android.model.AccountScopedSetting
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of [ScrobbleQueue]s, one per key. Each queue's pending store reads from and writes to
 * [store] under that key. [getCurrent] uses the key returned by [keyProvider]; a null key is
 * cached under the empty string.
 *
 * [setListener] replaces the completion callback; every queue invokes whichever callback
 * is current when it completes.
 */
class EntityCache(
    private val store: AccountScopedSetting,
    private val keyProvider: () -> String,
    private val capacity: Int = 500,
    private val logger: (String) -> Unit = { println(it) }
) {
    private companion object

    // Volatile so a listener set on one thread is seen by queues completing on other threads.
    @Volatile
    private var listener: (() -> Unit)? = null

    fun setListener(f: (() -> Unit)?) {
        listener = f
    }

    private val entries = ConcurrentHashMap<String, ScrobbleQueue>()

    // keyProvider is read on every call, so a changed key selects or creates a different queue.
    fun getCurrent(): ScrobbleQueue = getOrCreate(keyProvider())

    fun queueFor(key: String?): ScrobbleQueue = getOrCreate(key)

    fun getOrCreate(key: String?): ScrobbleQueue {
        // A null key and an empty key share one cached queue.
        val tagKey = key ?: ""
        // getOrPut on a ConcurrentMap uses putIfAbsent, so racing callers share one queue.
        return entries.getOrPut(tagKey) {
            ScrobbleQueue(
                api = JsonPendingScrobbleStore(
                    reader = { store.read(key) },
                    writer = { value -> store.write(key, value) }
                ),
                maxSize = capacity,
                log = logger,
                onDone = { listener?.invoke() }
            )
        }
    }
}
