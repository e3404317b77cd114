package app.renlevo.android.model

/** The settings group a code belongs to; the same enum as [SettingsSection]. */
typealias SettingCategory = SettingsSection
