package app.renlevo.android.model.historyimport

/** Why imports can't run. */
enum class UnavailableReason {
    /**
     * Each value names one reason imports cannot run.
     */
    NOT_NAVIDROME, NEEDS_PASSWORD, NEEDS_SECURE_CONNECTION,
    FORWARDING_STILL_ON, SERVER_ERROR, OFFLINE,
}
