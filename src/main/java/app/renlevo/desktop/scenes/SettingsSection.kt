/*
 * Sections of the settings screen, each with its display title.
 */
package app.renlevo.desktop.scenes

enum class SettingsSection(val title: String) { GENERAL("General"), SYNC("Sync") }
