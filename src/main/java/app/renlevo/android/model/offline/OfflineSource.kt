package app.renlevo.android.model.offline

/**
 * The library data sources: live data, the downloads cache, or synced offline data.
 */
enum class OfflineSource {
    /**
     * Declaration order sets ordinal and compareTo, so reordering entries changes both.
     */
    LIVE,
    DOWNLOADS,
    SYNCED_OFFLINE,
}
