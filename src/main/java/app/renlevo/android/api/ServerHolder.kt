package app.renlevo.android.api

/**
 * Process-wide holder for the [PlaylistAddQueue].
 */
object ServerHolder {

    /** The current instance, or null when none is set. */
    @Volatile
    var server: PlaylistAddQueue? = null
}
