package app.renlevo.android.api

/**
 * Process-wide holder for the active client reference.
 */
object ClientHolder {

    /** The current client, or null when none is set. */
    @Volatile
    var client: ClientRef? = null
}
