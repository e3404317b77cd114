/*
 * Holds one snapshot of a connect playback session and checks it before use. validate rejects
 * numbers out of range and a queue whose size, index or items are bad. The valid station getters
 * hide the station fields unless radio is on and the value passes its check. The companion cuts a
 * window of at most 200 items around an index, so a long queue can be sent one page at a time.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.RepeatMode
import kotlin.math.max
import kotlin.math.min

data class ConnectState(
    val status: PlaybackState,
    val positionMs: Long,
    val durationMs: Long,
    val index: Int,
    val shuffle: Boolean,
    val repeatMode: RepeatMode,
    val volume: Int,
    val radio: Boolean = false,
    val queueRev: Int,
    val queue: List<ConnectQueueItem>?,
    val sentAtMs: Long,
    val rating: Int? = null,
    val starred: Boolean? = null,
    val stationId: String? = null,
    val stationName: String? = null,
) {
    /** Whether the state's song plays. */
    val isPlaying: Boolean get() = status == PlaybackState.PLAYING

    /**
     * Null unless radio is set and ConnectQueueItem.isValidId accepts the id.
     */
    val validStationId: String? get() = stationId?.takeIf { radio && ConnectQueueItem.isValidId(it) }
    // Station names are capped at 512 bytes of UTF-8.
    val validStationName: String? get() = stationName?.takeIf {
        radio && it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 512
    }

    fun empty(): ConnectState = copy(queue = null)
    fun withStation(id: String?, name: String?): ConnectState = copy(stationId = id, stationName = name)

    fun validate() {
        // Positions and durations are limited to one day.
        if (positionMs !in 0..86_400_000L || durationMs !in 0..86_400_000L || volume !in 0..100 || index < 0) {
            throw ErrorFactory.malformed()
        }
        // A null queue skips the queue checks, so only the scalar limits above apply.
        val values = queue ?: return
        if (values.size > 200) throw ErrorFactory.malformed()

        // An empty queue allows only index 0; otherwise the index must point into the queue.
        val indexOk = if (values.isEmpty()) index == 0 else index in values.indices
        if (!indexOk || !values.all { it.isValid }) throw ErrorFactory.malformed()
    }

    companion object {
        // Pages hold at most 200 items; the current one sits a quarter page from the start.
        fun pageStart(count: Int, index: Int): Int {
            if (count <= 0) return 0
            // With 1000 items, index 500 gives 450 and index 990 is capped at 800, so the page
            // still holds 200 items; with 100 items every index gives 0.
            return max(0, min(index.coerceIn(0, count - 1) - 200 / 4, count - 200))
        }

        fun <T> pageAround(list: List<T>, index: Int): ConnectWindow<T> {
            if (list.isEmpty()) return ConnectWindow(emptyList(), 0, 0)
            val coercedIndex = index.coerceIn(0, list.lastIndex)
            // The window also carries the index relative to the page and the page's start in the
            // full list.
            val start = pageStart(list.size, coercedIndex)
            return ConnectWindow(
                list.subList(start, min(list.size, start + 200)).toList(),
                coercedIndex - start,
                start,
            )
        }
    }
}
