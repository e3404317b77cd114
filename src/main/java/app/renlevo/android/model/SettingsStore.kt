package app.renlevo.android.model

/** Storage for shared settings. */
interface SettingsStore {
    /** Load one setting's stored value, or null when it is not stored. */
    suspend fun loadValue(code: String): SettingValue?

    /** Saves the given values and returns the outcome. */
    suspend fun saveAll(changes: Map<String, SettingValue>): SettingsSaveResult

    /** Whether `code` is a key this store owns. */
    fun isKnown(code: String): Boolean

    /** Whether this store accepts `value` for `code`; accepts everything by default. */
    fun accepts(code: String, value: SettingValue): Boolean = true
}
