/*
 * Reads the default value from the account-scoped setting and turns null into an empty string.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AccountScopedSetting

class ReadFunction(
    private val keyStore: AccountScopedSetting
) {
    fun read(): String = keyStore.readDefault().orEmpty()
}
