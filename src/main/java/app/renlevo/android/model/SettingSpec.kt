package app.renlevo.android.model

/** One setting's declaration; the same class as [SharedSettingSpec]. */
typealias SettingSpec = SharedSettingSpec
