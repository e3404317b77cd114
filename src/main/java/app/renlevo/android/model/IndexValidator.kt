package app.renlevo.android.model

// An index is only usable when the queue is ready, a ready track id exists,
// and the index lies within the queue.
internal object IndexValidator {
    /**
     * An index equal to queueSize, such as 5 for size 5, is rejected.
     */
    fun isValidIndex(isReady: Boolean, hasReadyTrackId: Boolean, index: Int?, queueSize: Int): Boolean {
        return isReady &&
            hasReadyTrackId &&
            index != null &&
            index in 0 until queueSize
    }
}
