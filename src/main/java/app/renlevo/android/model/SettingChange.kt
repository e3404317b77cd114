package app.renlevo.android.model

/** One setting that would change; the same class as [SharedSettingChange]. */
typealias SettingChange = SharedSettingChange
