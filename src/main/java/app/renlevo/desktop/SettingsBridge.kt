/*
 * Adapts the desktop settings store to the key-value store interface, forwarding each read and
 * write unchanged, including null values.
 */
package app.renlevo.desktop

import app.renlevo.android.api.librarydoctor.KeyValueStore
import app.renlevo.desktop.librarydoctor.SettingsStore

class SettingsBridge(private val settings: SettingsStore) : KeyValueStore {
    override fun getValue(key: String): String? = settings.getValue(key)
    override fun setValue(key: String, value: String?) {
        settings.setValue(key, value)
    }
}
