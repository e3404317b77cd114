package app.renlevo.android.api.enrich

/** Store for a set of pending keys. */
interface PendingKeyStore {
    /**
     * The whole set is assigned at once, so duplicate keys collapse to one.
     */
    var pendingKeys: Set<String>
}
