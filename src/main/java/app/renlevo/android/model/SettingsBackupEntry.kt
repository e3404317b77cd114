package app.renlevo.android.model

/** A setting in a backup: its group, catalog spec, value type, and whether it is backed up and restored. */
data class SettingsBackupEntry(
    val id: String,
    val group: SettingsGroup,
    val definition: SettingSpec?,
    val valueType: SettingValueType?,
    val isBackedUp: Boolean,
    val isRestorable: Boolean,
) {
    /** The catalog spec, under the name the exporter reads. */
    val shared: SettingSpec? get() = definition

    /** The raw value type, under the name the exporter reads. */
    val kind: SettingValueType? get() = valueType
}
