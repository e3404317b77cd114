package app.renlevo.desktop.data

/** Dark / light / follow-the-OS appearance. */
enum class ThemeMode { DARK, LIGHT, SYSTEM }
