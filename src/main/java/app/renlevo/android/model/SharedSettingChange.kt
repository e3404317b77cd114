package app.renlevo.android.model

/**
 * One setting whose value changed from [from] to [to]; [spec] looks up its
 * declaration by [code].
 */
data class SharedSettingChange(
    val code: String,
    val from: SettingValue,
    val to: SettingValue,
) {
    /**
     * Looked up again on every read; null when no definition has this code.
     */
    val spec: SharedSettingSpec?
        get() = PreferenceDefinitions.findDefinition(code)
}
