/*
 * Exposes AccountUtils.fileScopedKey as a plain two-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AccountUtils

class FileScopedKeyRef(private val receiver: AccountUtils) : Function2<String, String, String> {
    /**
     * Both arguments pass through in the same order.
     */
    override operator fun invoke(p1: String, p2: String): String = receiver.fileScopedKey(p1, p2)
}
