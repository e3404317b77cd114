/*
 * Names five settings destinations; nothing here attaches behaviour to them.
 */
package app.renlevo.desktop.scenes

internal enum class SettingsDestination {
    DOWNLOADS,
    PLAYBACK_SETTINGS,
    LYRICS_SETTINGS,
    ROCKBOX_PAGE,
    MIXES_PLUGIN,
}
