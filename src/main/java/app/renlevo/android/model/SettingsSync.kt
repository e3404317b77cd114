package app.renlevo.android.model

/**
 * A remote settings sync peer: it has an id, decides which keys it syncs, reads values by key and
 * receives values in bulk.
 */
interface SettingsSync {
    /** Stable identifier of this peer. */
    val id: String

    /** The settings store this peer works with. */
    val settings: SettingsStore

    /** Whether [key] is synced by this peer. */
    fun isSynced(key: String): Boolean

    /** Reads the value stored under [key]. */
    suspend fun fetchValue(key: String): PrefValue

    /** Whether the (key, value) pair may be pushed. Accepts everything by default. */
    fun accepts(key: String, value: PrefValue): Boolean = true

    /** Syncs the given key → value map. */
    suspend fun syncValues(values: Map<String, PrefValue>)

    /** Drains any pending outbound sync work; does nothing by default. */
    suspend fun drainOutbound() {}

    /** Stores restored values: they are synced like any other. */
    suspend fun storeValues(values: Map<String, PrefValue>) = syncValues(values)

    /** Completes the outbound work after a restore. */
    suspend fun syncAll() = drainOutbound()
}
