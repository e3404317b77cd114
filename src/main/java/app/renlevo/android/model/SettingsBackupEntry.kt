package app.renlevo.android.model

/** A setting in a backup: its group, spec, value type and on which devices it exists. */
data class SettingsBackupEntry(
    val id: String,
    val group: SettingsGroup,
    val shared: SettingSpec?,
    val kind: SettingValueType?,
    val onPhone: Boolean,
    val onDesktop: Boolean,
)
