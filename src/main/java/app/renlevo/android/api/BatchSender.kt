package app.renlevo.android.api

import java.util.concurrent.CancellationException

/**
 * Sends items one at a time, in order, and reports which were sent, which were
 * refused, and which were kept for a later retry.
 */
object BatchSender {

    data class BatchResult<T>(
        val sent: List<T>,
        val refused: List<T>,
        val kept: List<T>,
    ) {
        /** Every item that got a definitive answer — a success or a refusal. */
        val sentAndRefused: List<T> get() = sent + refused

        override fun toString(): String = "Result(sent=$sent, refused=$refused, kept=$kept)"
    }

    /**
     * Sends [items] in order. A retryable failure stops the run: that item and
     * the rest land in [BatchResult.kept]. Any other failure lands the item in
     * [BatchResult.refused] and the run goes on.
     */
    suspend fun <T> sendInBatches(
        items: List<T>,
        send: suspend (T) -> Unit,
    ): BatchResult<T> {
        // Both lists keep the input order, and each item lands in exactly one of sent, refused or
        // kept.
        val sent = ArrayList<T>()
        val refused = ArrayList<T>()
        items.forEachIndexed { index, item ->
            try {
                send(item)
                sent += item
            } catch (e: CancellationException) {
                // Cancellation must propagate, not be counted as a failed send.
                throw e
            } catch (e: Throwable) {
                if (NetworkErrorClassifier.isRetryable(e)) {
                    // Kept includes the failing item itself: with 5 items and a retryable failure
                    // at index 2, items 2 to 4 are kept. toList copies the subList view.
                    return BatchResult(sent, refused, items.subList(index, items.size).toList())
                }
                refused += item
            }
        }
        // Only reached when no failure was retryable.
        return BatchResult(sent, refused, emptyList())
    }
}
