/*
 * Writes the given value, null included, as the setting's default value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AccountScopedSetting

internal class ModelWriterRef(private val store: AccountScopedSetting) : (String?) -> Unit {

    override fun invoke(value: String?) { store.writeDefault(value) }
}
