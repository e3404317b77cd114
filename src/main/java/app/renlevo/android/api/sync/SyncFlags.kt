package app.renlevo.android.api.sync

/**
 * Host-owned flags the syncer reads.
 */
interface SyncFlags {
    /** Sync is paused. */
    var isPaused: Boolean

    /** Downloads only over Wi-Fi. */
    var isWifiOnly: Boolean
}
