package app.renlevo.android.model

/**
 * Which recorded track is current, plus the seek heuristic for playback position:
 * - [currentKey]: the recorded track now playing (or paused); null = nothing recorded.
 * - [pendingValue]: the value recorded for it.
 */
class PlaybackTracker {

    private var currentKey: String? = null

    private var pendingValue: Long? = null
    // The key and value of the most recently set track; kept when [currentKey] is cleared.
    private var lastKey: String? = null

    private var lastValue: Long? = null

    private var fallbackValue: Long? = null
    private var lastPositionMs: Long = 0

    private var seekPending: Boolean = false
    // The last non-null value seen by [onProgress].
    private var lastSeen: Long? = null

    /** Clears the current track and the seek state. */
    fun reset() {
        // Only the current key and the seek state are cleared; lastKey, lastValue, pendingValue
        // and fallbackValue survive.
        currentKey = null
        lastPositionMs = 0
        seekPending = false
    }

    /**
     * Feed one playback-progress update. A backward jump to near the start is only treated as
     * a seek once a second update confirms it; [seekPending] marks the first one.
     *
     * @return true when the track needs (re)handling by the caller: the value changed or the key
     *   differs from the last set track, or (without a value) [key] is no longer current.
     */
    fun onProgress(key: String, positionMs: Long, valueMs: Long?): Boolean {
        // A new value for the same track, reported past the first 5 s, replaces the known one.
        if (valueMs != null && valueMs != lastSeen) {
            // Replaces only an already known, different value, and only once per new value because
            // of the lastSeen check.
            if (lastKey == key && lastValue != null && lastValue != valueMs && positionMs > 5_000) {
                lastValue = valueMs
                if (currentKey == key) pendingValue = valueMs
            }
        }
        // Recorded even when the value was not taken, so a rejected value is not retried on later
        // updates.
        if (valueMs != null) lastSeen = valueMs
        if (valueMs != null) {
            // An update with a value ends any pending seek and skips the backward-jump check.
            lastPositionMs = positionMs
            seekPending = false
            // After a replacement above, lastValue equals valueMs, so this returns false for the
            // same key.
            return lastValue != valueMs || lastKey != key
        }
        if (currentKey == key) {
            if (seekPending) {
                // Second update after a backward jump: clear the track if still near the start.
                if (positionMs <= 5_000) currentKey = null
                seekPending = false
            } else if (positionMs + 2_000 < lastPositionMs && positionMs <= 5_000) {
                // E.g. a jump from 60 000 ms to 3 000 ms: more than 2 s back and inside the first
                // 5 s.
                seekPending = true
            }
        }
        lastPositionMs = positionMs
        // Once the key is cleared this returns true, so the caller handles the track again.
        return currentKey != key
    }

    /**
     * A new recorded track enters: key and its known value; [fallbackMs] replaces the fallback
     * value only when non-null.
     */
    fun setCurrent(key: String, knownMs: Long?, fallbackMs: Long? = null) {
        currentKey = key
        pendingValue = knownMs
        lastKey = key
        lastValue = knownMs
        // A null fallbackMs keeps the earlier fallback across tracks.
        if (fallbackMs != null) fallbackValue = fallbackMs
    }

    companion object
}
