/*
 * Groups the settings screens into seven top-level categories and filters them by form factor.
 * screens() gives each category's fixed list, screensFor narrows it with
 * SettingsScreen.isAvailableOn, and categoriesFor drops categories with no screen left.
 * SettingsScreen.category() scans these lists, so a screen's category is decided here.
 */
package app.renlevo.android.model.settings

enum class SettingsCategory {
    SERVER, PLAYBACK, APPEARANCE, SERVICES, DEVICES, STORAGE, ABOUT;

    /**
     * Each of the 32 screens appears in exactly one list, so SettingsScreen.category() finds a
     * category for every screen. A new list is built on every call.
     */
    fun screens(): List<SettingsScreen> = when (this) {
        SERVER -> listOf(SettingsScreen.SERVER, SettingsScreen.SAVED_SERVERS, SettingsScreen.SERVER_HEALTH, SettingsScreen.LIBRARY_DATA)
        PLAYBACK -> listOf(SettingsScreen.PLAYBACK, SettingsScreen.REPLAY_GAIN, SettingsScreen.INTERRUPTIONS, SettingsScreen.SLEEP_TIMER, SettingsScreen.CROSSFADE, SettingsScreen.EQUALIZER)
        APPEARANCE -> listOf(SettingsScreen.APPEARANCE, SettingsScreen.JUMP, SettingsScreen.ARTIST_DISPLAY, SettingsScreen.SIDEBAR, SettingsScreen.NOW_PLAYING, SettingsScreen.LYRICS, SettingsScreen.WIDGETS, SettingsScreen.LANGUAGE)
        SERVICES -> listOf(SettingsScreen.LAST_FM, SettingsScreen.LISTEN_BRAINZ, SettingsScreen.MUSIC_DATA, SettingsScreen.STATS)
        DEVICES -> listOf(SettingsScreen.ANDROID_AUTO, SettingsScreen.CAST, SettingsScreen.WATCH, SettingsScreen.ROCKBOX)
        STORAGE -> listOf(SettingsScreen.DOWNLOADS, SettingsScreen.DATA_USAGE)
        ABOUT -> listOf(SettingsScreen.LICENCE, SettingsScreen.ABOUT, SettingsScreen.TROUBLESHOOTING, SettingsScreen.KEYBOARD_SHORTCUTS)
    }

    /**
     * For example, STORAGE on WEAR gives an empty list, because neither DOWNLOADS nor DATA_USAGE
     * is available there.
     */
    fun screensFor(formFactor: FormFactor): List<SettingsScreen> =
        screens().filter { it.isAvailableOn(formFactor) }

    /**
     * On WEAR only SERVER and ABOUT survive, because their namesake screens are available on every
     * form factor.
     */
    companion object {
        /** Categories with at least one available screen on [formFactor]. */
        fun categoriesFor(formFactor: FormFactor): List<SettingsCategory> =
            entries.filter { cat -> cat.screens().any { it.isAvailableOn(formFactor) } }
    }
}
