package app.renlevo.android.model

/** A parsed settings backup, not applied yet: the name its readers use for [SettingsBundle]. */
typealias SettingsBackupBundle = SettingsBundle
