package app.renlevo.android.model

/** The queue a [TrackLoader.LoadHost] loads into: its version moves on with each change. */
interface LoadQueue {
    fun version(): Long

    /** True when the loaded list no longer matches the queue. */
    fun isStale(): Boolean
}
