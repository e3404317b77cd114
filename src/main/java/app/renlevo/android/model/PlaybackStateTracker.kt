package app.renlevo.android.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the source ID that is currently playing.
 */
class PlaybackStateTracker {
    private val mutableCurrent: MutableStateFlow<String?> = MutableStateFlow(null)
    val readonlyState: StateFlow<String?> = mutableCurrent.asStateFlow()

    private var lastTimestamp: Long = 0
    private var lastSource: String? = null

    /** While a source is pinned, other source IDs are not published. */
    @Volatile
    private var pinnedSource: String? = null

    /**
     * Update the current source ID unless a different source is pinned.
     */
    fun publish(sourceId: String) {
        val pinned = pinnedSource
        // While a pin is set, only the pinned ID gets through; with no pin, any ID is published.
        if (pinned != null && pinned != sourceId) return
        mutableCurrent.value = sourceId
    }

    /**
     * Pin a source ID (null unpins) and clear the current source ID.
     */
    fun pinSource(sourceId: String?) {
        pinnedSource = sourceId
        mutableCurrent.value = null
    }

    /**
     * Record the latest source and position. The current source ID is cleared when the
     * source changes or the same source rewinds to near its start.
     */
    fun update(sourceId: String?, timestamp: Long) {
        // Computed before lastSource and lastTimestamp are overwritten. True when the same source
        // jumps back more than 2000 ms to at most 5000 ms, e.g. 60000 then 3000.
        val rewindOverride = sourceId == lastSource && timestamp + 2000 < lastTimestamp && timestamp <= 5000

        lastSource = sourceId
        lastTimestamp = timestamp

        if (sourceId != null) {
            // A null source keeps the existing pin; any other source becomes the only one publish
            // accepts.
            pinnedSource = sourceId
        }

        val current = mutableCurrent.value
        if (current == null) return

        if (current != sourceId || rewindOverride) {
            pinSource(sourceId)
            return
        }
    }

    companion object {
        @JvmField val instance = PlaybackStateTracker()
        fun getInstance(): PlaybackStateTracker = instance
    }
}
