package app.renlevo.android.model

/**
 * Turns a settings link into a reviewable set of changes and writes the changes to the store.
 *
 * The commit is two-phase: [commitSelection] hands the changes to the store and keeps the
 * pending write it returns; [flushPending] completes that write.
 */
class PlaylistResolver(private val store: SettingsStore) {

    /**
     * Null when idle. It holds Invalid or Review after resolve, Applied after commitSelection, and
     * returns to null after flushPending.
     */
    var state: ApplyResult? = null
        private set

    private var pendingFlusher: PendingFlush? = null

    val hasPendingFlush: Boolean get() = pendingFlusher != null

    /** Abandon a review without applying anything. */
    fun reset() {
        // Any pending write from an earlier commit is kept and can still be flushed.
        state = null
    }

    /**
     * Parse [link] and diff its values against the store. Returns the state it settles in.
     */
    suspend fun resolve(link: String): ApplyResult {
        // A link that fails to parse ends in Invalid, which is recorded as the state before it is
        // returned.
        val payload = when (val parsed = SettingsLinkCodec.parseLink(link)) {
            is SettingsParseResult.Refused -> {
                return ApplyResult.Invalid(parsed.error).also { state = it }
            }
            is SettingsParseResult.Ok -> parsed.payload
        }

        val diff = SharedSettingsDiff.diffSettings(payload.values, store)
        var changes = mutableListOf<SettingChange>()
        var ignored = mutableListOf<String>()

        // A value the store does not accept is not offered as a change; it is listed as ignored.
        for (change in diff.changes) {
            // A rejected value leaves its code out of changes, so commitSelection never writes it.
            if (store.accepts(change.code, change.to)) {
                changes.add(change)
            } else {
                ignored.add(change.code)
            }
        }

        // Ignored codes come after the codes that are not on this device.
        val review = SharedSettingsReview(payload, changes, diff.notOnThisDevice + ignored, diff.unchangedCount)
        return ApplyResult.Review(review).also { state = it }
    }

    /**
     * Write the changes of the current review to the store.
     */
    suspend fun commitSelection() {
        // Does nothing unless a review is showing, so a second call after Applied writes nothing.
        val review = (state as? ApplyResult.Review)?.review ?: return
        // Keyed by code, so if a code repeats, the later value wins and Applied counts distinct
        // codes.
        var values = mutableMapOf<String, SettingValue>()
        for (change in review.changes) {
            values[change.code] = change.to
        }
        // Replaces any earlier pending write without flushing it; flushPending completes only the
        // latest one.
        pendingFlusher = store.saveAll(values)
        state = ApplyResult.Applied(values.size)
    }

    /**
     * Complete the pending write, if there is one.
     */
    suspend fun flushPending() {
        val flusher = pendingFlusher ?: return
        // Cleared before the suspending flush, so a second call made meanwhile returns at once. If
        // flush throws, the write is dropped and the state stays Applied.
        pendingFlusher = null
        flusher.flush()
        state = null
    }
}
