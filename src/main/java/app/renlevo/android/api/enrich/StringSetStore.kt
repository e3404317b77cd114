package app.renlevo.android.api.enrich

/**
 * In-memory [PendingKeyStore] with no persistence.
 */
class StringSetStore : PendingKeyStore {
    /**
     * Starts empty and lives only as long as this instance.
     */
    override var pendingKeys: Set<String> = emptySet()
}
