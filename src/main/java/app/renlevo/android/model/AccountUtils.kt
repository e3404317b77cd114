/*
 * Builds per-account keys and file names and holds the current account string, reporting each new
 * value to AccountObserver. AccountState guards its value with a lock, and isChanged decides what
 * counts as a switch. mergeEntry moves stored data onto an account-combined key through
 * caller-supplied get, save and combine functions.
 */
package app.renlevo.android.model

import java.security.MessageDigest

object AccountUtils {

    data class AccountChange(val previous: String, val current: String)

    class AccountState(initial: String? = null) {
        @Volatile private var value: String? = initial

        /**
         * Observers hear the initial value, even null, as soon as the state is built.
         */
        init {
            AccountObserver.onValueChanged(initial)
        }

        @Synchronized
        fun update(next: String?): AccountChange? {
            val previous = value
            value = next
            AccountObserver.onValueChanged(next)
            val isChanged = AccountUtils.isChanged(previous, next)
            // isChanged is true only when both values are non-null, so the !! cannot throw; null
            // to "a" or "a" to null returns null, not a change.
            return if (isChanged) AccountChange(previous = previous!!, current = next!!) else null
        }

        @Synchronized
        fun replaceAndNotify(previous: String?, current: String?) {
            // The two-argument callback fires only for a switch between two different non-null
            // values; the one-argument callback always follows with the new value.
            if (previous != null && current != null && previous != current) {
                AccountObserver.onValueChanged(previous, current)
            }
            value = current
            AccountObserver.onValueChanged(current)
        }
    }

    fun accountKey(baseUrl: String?, username: String?): String? =
        RecentlyAddedNewness.combineKey(baseUrl, username)

    fun buildKey(baseUrl: String, username: String): String = baseUrl + "|" + username

    /** [key] kept apart per account: the account's key follows it; none leaves [key] as it is. */
    fun scopedKey(key: String, account: String): String = if (account.isEmpty()) key else "$key|$account"

    fun buildKeyFromConfig(config: ServerConfig?): String? =
        config?.let { accountKey(it.baseUrl, it.username) }

    fun isChanged(previous: String?, current: String?): Boolean =
        previous != null && current != null && previous != current

    fun mergeEntry(
        oldKey: String,
        newKey: String?,
        get: (String) -> String?,
        save: (String, String?) -> Unit,
        combineKey: (String, String) -> String
    ): String {
        // A null or empty newKey leaves the data where it is and returns oldKey.
        if (newKey.isNullOrEmpty()) return oldKey
        val mergedKey = combineKey(oldKey, newKey)
        // An entry already stored under the merged key wins, and the old entry is left alone.
        // Saving comes before clearing, so the value is never missing from both keys.
        if (get(mergedKey) == null) {
            val oldValue = get(oldKey)
            if (oldValue != null) {
                save(mergedKey, oldValue)
                save(oldKey, null)
            }
        }
        return mergedKey
    }

    /** [originalName] kept apart per account key [unmappedKey], under the name `FileScopedKeyRef` calls: [hashedFileName]. */
    fun fileScopedKey(originalName: String, unmappedKey: String): String = hashedFileName(originalName, unmappedKey)

    @OptIn(ExperimentalStdlibApi::class)
    fun hashedFileName(originalName: String, unmappedKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(unmappedKey.toByteArray())
        // The first 8 digest bytes become 16 lowercase hex characters. The dot must sit after
        // index 0, so "cover.jpg" gives "cover.<hex>.jpg", while ".nomedia" gets the hash added at
        // the end.
        val hashHex = hashBytes.take(8).joinToString("") { it.toHexString() }
        val dotIndex = originalName.lastIndexOf('.')
        return if (dotIndex > 0) {
            originalName.substring(0, dotIndex) + "." + hashHex + originalName.substring(dotIndex)
        } else {
            originalName + "." + hashHex
        }
    }
}
