/*
 * Reads the setting's default value, giving an empty string when it is null.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AccountScopedSetting

internal class ModelReaderRef(private val store: AccountScopedSetting) : () -> String {

    override fun invoke(): String = store.readDefault().orEmpty()
}
