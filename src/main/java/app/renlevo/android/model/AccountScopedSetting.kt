package app.renlevo.android.model

/**
 * A setting stored under a key derived from [base]. With an [account] source the key is resolved
 * per account; without one it is [base] itself.
 */
class AccountScopedSetting(
    private val base: String,
    private val account: (() -> String)?,
    private val readKey: (String) -> String?,
    private val writeKey: (String, String?) -> Unit,
    private val keyFor: (String, String) -> String,
) {
    /** The storage key for [accountId]; [base] when there is no account source. */
    fun resolveKey(accountId: String? = account?.invoke()): String =
        if (account == null) base
        else AccountUtils.mergeEntry(base, accountId, readKey, writeKey, keyFor)

    /**
     * The account is read on each call, so an account switch affects the next read.
     */
    fun readDefault(): String? = readKey(resolveKey())

    fun read(accountId: String?): String? = readKey(resolveKey(accountId))

    fun writeDefault(value: String?) = writeKey(resolveKey(), value)

    fun write(accountId: String?, value: String?) = writeKey(resolveKey(accountId), value)

    /** Move a persisted value from one account's key to another's without overwriting an existing one. */
    fun move(from: String, to: String) {
        // Without an account source there is only the single base key, so nothing moves.
        if (account == null) return
        val sourceKey = keyFor(base, from)
        val targetKey = keyFor(base, to)
        val sourceValue = readKey(sourceKey) ?: return
        // An existing target value wins, and the source value is left in place.
        if (readKey(targetKey) != null) return
        // The target is written before the source is cleared, so an interruption between the two
        // leaves a copy rather than none.
        writeKey(targetKey, sourceValue)
        writeKey(sourceKey, null)
    }

    /** Subscribes [move] to account changes when keys are per-account. */
    fun register(): AccountScopedSetting {
        if (account != null) {
            AccountObserver.observe(::move)
        }
        return this
    }
}
