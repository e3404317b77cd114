/*
 * Stores the given string as the default value of the account-scoped setting.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AccountScopedSetting

class WriteFunction(
    private val keyStore: AccountScopedSetting
) {
    fun write(s: String) {
        keyStore.writeDefault(s)
    }
}
