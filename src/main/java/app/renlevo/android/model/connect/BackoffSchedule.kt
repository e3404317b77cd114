package app.renlevo.android.model.connect

/**
 * Backoff delay schedule.
 */
object BackoffSchedule {
    /** Successive backoff delays. */
    val delays = listOf(500L, 1000L, 2000L, 4000L)
}
