package app.renlevo.android.api

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Persistent queue and FIFO flusher for star ratings.
 *
 * Ratings enter the queue immediately and are sent to the server by a drain.
 * Same-item rapid ratings overwrite the pending entry; the drain always
 * sends the latest value. An `ApiErrorException` with one of the codes
 * 10/50/70 is dropped with a log line; a transport failure stops the drain
 * and leaves the entry pending; any other error leaves it pending as well.
 * The batch size is configurable for bulk operations, with 1 as the serial
 * default used by [flushAll].
 */
class RatingSyncQueue(
    private val pendingRatings: PendingRatingStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()
    private var flushing = false
    private var pendingChanged = false
    private var failureSeq = 0
    private val failureCounts = HashMap<String, Int>()
    private val refusedRatings = HashMap<String, Int>()

    // Mirror the store under one lock so enqueue/remove never lose writes.

    fun getPendingRatings(): List<PendingRating> = synchronized(lock) { pendingRatings.load() }

    fun hasPending(): Boolean = getPendingRatings().isNotEmpty()

    /**
     * Latest pending rating for [itemId] if one is queued, else `null`.
     */
    fun ratingFor(itemId: String): Int? =
        getPendingRatings().lastOrNull { it.itemId == itemId }?.rating

    /**
     * Enqueue or OVERWRITE the rating for [itemId] (same-item rapid rating:
     * the pending entry holds the latest value only). Never blocks on the
     * server.
     */
    fun enqueue(
        rating: Int,
        itemId: String,
    ) {
        synchronized(lock) {
            val entries = pendingRatings.load().filterNot { it.itemId == itemId }
            // Ratings are clamped, for example 7 becomes 5 and -1 becomes 0. The replaced entry is
            // removed and the new one appended, so a re-rated item moves to the end of the FIFO
            // order.
            pendingRatings.save(entries + PendingRating(itemId, rating.coerceIn(0, 5), clock()))
            // Tells a running drain to re-read the queue before it finishes.
            if (flushing) pendingChanged = true
        }
    }

    @Volatile
    private var listener: ((RatingFlushOutcome) -> Unit)? = null

    // Optional observer notified with the outcome of every completed drain.

    fun setListener(listener: ((RatingFlushOutcome) -> Unit)?) {
        this.listener = listener
    }

    /** Opportunistic drain; no-op while Blocked/Unreachable or empty. */
    suspend fun flush(send: suspend (itemId: String, rating: Int) -> Unit) {
        if (!hasPending()) return
        if (Blocking.isBlocked()) return
        if (ReachabilityMonitor.unreachableFlow.value) return
        flushAll(send)
    }

    /**
     * Main entrypoint for a user rating: enqueue then immediately drain through
     * the full [flushAll] path, which stops on a transport failure and
     * keeps the item pending for later retry.
     */
    suspend fun rateAndFlush(
        rating: Int,
        itemId: String,
        send: suspend (itemId: String, rating: Int) -> Unit,
    ): RatingFlushOutcome {
        enqueue(rating, itemId)
        return flushAll(send)
    }

    /**
     * Full drain in FIFO order: items are sent as a serial stream. Each item
     * is only sent while it is still pending; a concurrent enqueue flags
     * `pendingChanged` so the loop re-reads and sends the newest pending value.
     * On a transport failure the loop stops and flags `offline`; the failed
     * item stays pending with its enqueue order preserved.
     *
     * A refusal with one of the codes 10/50/70 DROPS that item — logged via
     * stdout `[RATING_DROPPED]` — and the drain continues with the next one.
     * Ratings are independent: a refused item never blocks the rest.
     * Drop-safety invariant: an entry is removed ONLY after the server
     * acknowledged it — success path or explicit refusal. A transport failure
     * leaves the pending entry intact so it survives the outage.
     */
    suspend fun flushAll(send: suspend (itemId: String, rating: Int) -> Unit): RatingFlushOutcome = flushBatch(send, 1)

    /**
     * Drains the queue sending up to [batchSize] items concurrently. If a drain
     * is already running, it is asked to re-read the queue and an empty outcome
     * is returned.
     */
    suspend fun flushBatch(
        send: suspend (itemId: String, rating: Int) -> Unit,
        batchSize: Int,
    ): RatingFlushOutcome {
        synchronized(lock) {
            if (flushing) {
                pendingChanged = true
                // The running drain re-reads and sends the new entries; the listener is not
                // invoked for this call.
                return RatingFlushOutcome(sent = emptyList(), stoppedOffline = false)
            }
            flushing = true
        }
        val results = mutableListOf<String>()
        val dropped = mutableListOf<String>()
        var offline = false
        // A batch size of 0 or below is treated as 1.
        val window = batchSize.coerceAtLeast(1)
        var queue: ArrayDeque<PendingRating>
        try {
            while (true) {
                synchronized(lock) {
                    pendingChanged = false
                    queue = ArrayDeque(pendingRatings.load())
                }
                var transient = false
                while (!transient) {
                    val batch = mutableListOf<PendingRating>()
                    while (batch.size < window && queue.isNotEmpty()) {
                        val item = queue.removeFirst()
                        // Re-checked against the store because an enqueue during the drain may
                        // have replaced this entry; a replaced entry is skipped and its newer
                        // value is sent after the re-read.
                        val active = synchronized(lock) { pendingRatings.load().contains(item) }
                        if (active) batch.add(item)
                    }
                    if (batch.isEmpty()) break
                    val responses = sendRatings(batch, send)
                    for ((index, response) in responses.withIndex()) {
                        val item = batch[index]
                        val error = response
                        when {
                            error == null -> {
                                removeRating(item)
                                results.add(item.itemId)
                            }
                            // Only flags the batch; the remaining responses are still processed,
                            // so successes that finished alongside a transport failure are still
                            // removed.
                            isTransient(error) -> transient = true
                            error is ApiErrors.ServerErrorException && error.code in retryCodes -> {
                                println("[RATING_DROPPED] server refused rating ${item.rating} for ${item.itemId}: Subsonic error ${error.code} ${error.serverMessage}")
                                removeRating(item)
                                dropped += item.itemId
                                synchronized(lock) {
                                    // Records the sequence number of the latest refusal per item
                                    // rather than a count, so rateBatch can tell refusals after
                                    // its snapshot from older ones.
                                    failureSeq++
                                    failureCounts[item.itemId] = failureSeq
                                    refusedRatings[item.itemId] = item.rating
                                }
                            }
                            else -> Unit
                        }
                    }
                    if (transient) {
                        offline = true
                        break
                    }
                }
                if (offline) break
                // Another pass runs only if an enqueue or a rejected concurrent drain set the flag
                // during this pass.
                if (!synchronized(lock) { pendingChanged }) break
            }
        } finally {
            // Reset even when a send is cancelled or throws, otherwise every later drain would
            // take the concurrent-drain path.
            synchronized(lock) { flushing = false }
        }
        val outcome = RatingFlushOutcome(results, offline, dropped)
        listener?.invoke(outcome)
        return outcome
    }

    /**
     * Enqueues [rating] for every distinct item, waits for a running drain to
     * finish, drains the queue and reports each item as rated, still waiting
     * or refused by the server.
     */
    suspend fun rateBatch(
        rating: Int,
        itemIds: List<String>,
        batchSize: Int = 4,
        send: suspend (itemId: String, rating: Int) -> Unit,
    ): BatchRatingResult {
        // Duplicate ids are enqueued and reported once.
        val itemIds = itemIds.distinct()
        val clampedRating = rating.coerceIn(0, 5)
        // Snapshot taken before enqueuing, so refusals recorded earlier are not reported for this
        // batch.
        val beforeSeq = synchronized(lock) { failureSeq }
        itemIds.forEach { enqueue(rating, it) }
        // Waits for a running drain, otherwise flushBatch would take the concurrent-drain path and
        // return an empty outcome.
        while (synchronized(lock) { flushing }) delay(20)
        val outcome = flushBatch(send, batchSize)
        val rated = mutableListOf<String>()
        val pending = mutableListOf<String>()
        val refused = mutableListOf<String>()
        for (id in itemIds) {
            val (seq, refusedRating) = synchronized(lock) { failureCounts[id] to refusedRatings[id] }
            val currentPending = ratingFor(id)
            when {
                // Refused only if the refusal came after this call started, was for the same
                // clamped rating, and nothing newer is queued for the item.
                seq != null && seq > beforeSeq && refusedRating == clampedRating && currentPending == null -> refused += id
                currentPending != null -> pending += id
                else -> rated += id
            }
        }
        // Logs the requested rating before clamping.
        println("[RATING_BATCH] rating=$rating requested=${itemIds.size} rated=${rated.size} waiting=${pending.size} refused=${refused.size} offline=${outcome.stoppedOffline}")
        return BatchRatingResult(rated = rated, waiting = pending, refused = refused)
    }

    private suspend fun sendRatings(
        batch: List<PendingRating>,
        send: suspend (itemId: String, rating: Int) -> Unit,
    ): List<Throwable?> =
        if (batch.size == 1) {
            listOf(
                try {
                    send(batch[0].itemId, batch[0].rating)
                    null
                } catch (error: Throwable) {
                    // Cancellation is rethrown so it stops the drain instead of being recorded as
                    // a per-item failure.
                    if (error is CancellationException) throw error
                    error
                },
            )
        } else {
            // coroutineScope waits for every send, and awaitAll keeps the results in batch order,
            // which the index lookup in the caller relies on.
            coroutineScope {
                batch.map { item ->
                    async {
                        try {
                            send(item.itemId, item.rating)
                            null
                        } catch (error: Throwable) {
                            if (error is CancellationException) throw error
                            error
                        }
                    }
                }.awaitAll()
            }
        }

    private fun removeRating(rating: PendingRating) =
        synchronized(lock) {
            val current = pendingRatings.load()
            // Removal matches the exact entry that was sent, so a newer rating queued for the same
            // item meanwhile is not found here and stays pending.
            val index = current.indexOf(rating)
            if (index >= 0) {
                val next = current.toMutableList()
                next.removeAt(index)
                pendingRatings.save(next)
            }
        }

    /**
     * Maps failures to the retry-vs-drop policy. Only an `ApiErrorException`
     * with a Subsonic code in [retryCodes] (10/50/70) is dropped immediately;
     * transient transport failures and every other server error stay pending.
     */
    companion object {
        /**
         * Codes in this set cause the item to be dropped instead of kept pending.
         */
        val retryCodes: Set<Int> = setOf(10, 50, 70)

        fun isTransient(error: Throwable): Boolean {
            var current: Throwable? = error
            while (current != null) {
                // The whole cause chain is checked, so an IOException wrapped in another exception
                // still counts as transient.
                if (current is IOException || current is SubsonicException.NetworkException) return true
                // A self-referencing cause would otherwise loop forever.
                if (current.cause === current) break
                current = current.cause
            }
            return false
        }

        fun isRefused(error: SubsonicException.ApiErrorException): Boolean = error.code in retryCodes
    }
}
