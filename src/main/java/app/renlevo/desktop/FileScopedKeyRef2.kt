/*
 * Callable wrapper that forwards a scope and key to the held AccountUtils instance's
 * fileScopedKey.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AccountUtils

/**
 * Bound reference to [AccountUtils.fileScopedKey].
 */
class FileScopedKeyRef2(
    private val receiver: AccountUtils,
) {
    operator fun invoke(scope: String, key: String): String = receiver.fileScopedKey(scope, key)
}
