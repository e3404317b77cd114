package app.renlevo.android.api.sync

/**
 * One of the synced entity tables; [tableName] is its table label.
 */
enum class SyncTable(val tableName: String) {
    /**
     * Declaration order fixes the ordinals; reordering entries changes them.
     */
    ARTIST("artist"),
    ALBUM("album"),
    SONG("song"),
}
