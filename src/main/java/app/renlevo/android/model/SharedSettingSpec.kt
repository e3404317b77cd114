package app.renlevo.android.model

/** Declaration of one shared setting: its code, group, value kind and default. */
data class SharedSettingSpec(
    val code: String,
    val group: SettingsSection,
    val kind: SettingKind,
    val default: SettingValue,
)
