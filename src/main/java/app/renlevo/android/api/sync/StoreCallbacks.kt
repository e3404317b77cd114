package app.renlevo.android.api.sync

/**
 * Cache callbacks wired by the host. All of them suspend.
 */
class StoreCallbacks(
    /** True when a download may proceed. */
    val isAllowed: suspend () -> Boolean,
    /** True when the given path already exists in the on-device cache. */
    val hasOnDisk: suspend (String) -> Boolean,
    /** Download the given path into the cache. */
    val store: suspend (String) -> StoreResult,
)
