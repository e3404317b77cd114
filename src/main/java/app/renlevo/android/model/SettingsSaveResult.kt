package app.renlevo.android.model

/** What [SettingsStore.saveAll] returns: the write still to be flushed. */
typealias SettingsSaveResult = PendingFlush
