package app.renlevo.desktop.data

/** The settings as the snapshot reads and writes them: the persisted [DesktopSettings]. */
typealias SettingsState = DesktopSettings
