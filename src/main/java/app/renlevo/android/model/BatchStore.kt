package app.renlevo.android.model

/** Decision logic for storing a batch of ids. */
object BatchStore {

    /**
     * complete is false only when three consecutive UNAVAILABLE results stopped the run; stored
     * counts the STORED results before that point.
     */
    data class Outcome(val complete: Boolean, val stored: Int)

    /** Distinct, non-empty ids (order preserved). */
    fun distinctNonEmpty(ids: List<String?>): List<String> =
        ids.filterNotNull().filter { it.isNotEmpty() }.distinct()

    /**
     * Run the batch sequentially. Aborts after three consecutive [CreditSync.StoreResult.UNAVAILABLE]s.
     * [CreditSync.StoreResult.MISSING] is neutral: it neither resets nor extends the run. A STORED resets
     * the run, calls [onStored] and is counted.
     */
    suspend fun storeAll(
        ids: List<String>,
        storeOne: suspend (String) -> CreditSync.StoreResult,
        onStored: suspend (String) -> Unit,
    ): Outcome {
        var consecutiveErrors = 0
        var stored = 0
        for (id in ids) {
            when (storeOne(id)) {
                CreditSync.StoreResult.UNAVAILABLE -> {
                    // The third consecutive failure aborts; with MISSING ignored, the sequence
                    // UNAVAILABLE, MISSING, UNAVAILABLE, UNAVAILABLE still aborts.
                    if (++consecutiveErrors >= 3) return Outcome(complete = false, stored = stored)
                }
                CreditSync.StoreResult.MISSING -> { /* neutral */ }
                CreditSync.StoreResult.STORED -> {
                    consecutiveErrors = 0
                    // onStored runs before the count is incremented, so if it throws, that id is
                    // not counted.
                    onStored(id)
                    stored++
                }
            }
        }
        // An empty list gives complete=true, stored=0.
        return Outcome(complete = true, stored = stored)
    }

    /** Whether a batch may run now: not plugged, not idle, on WiFi and allowed by the user. */
    fun isEligible(
        plugged: Boolean,
        deviceIdle: Boolean,
        onWifi: Boolean,
        userAllows: Boolean,
    ): Boolean = !plugged && !deviceIdle && onWifi && userAllows
}
