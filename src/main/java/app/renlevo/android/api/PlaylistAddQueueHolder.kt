package app.renlevo.android.api

/**
 * Process-wide holder for the [PlaylistAddQueue].
 */
object PlaylistAddQueueHolder {

    /** The current instance, or null when none is set. */
    @Volatile
    var queue: PlaylistAddQueue? = null
}
