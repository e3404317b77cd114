package app.renlevo.android.model

/** A group of settings, each with its own file name. */
enum class SettingsGroup(val fileName: String) {
    HOME("home"),
    APPEARANCE("appearance"),
    PLAYBACK("playback"),
    SERVICES("services"),
    LIBRARY("library"),
    /**
     * File names are camelCase, not the enum names: "nowPlaying", "carPlay".
     */
    NOW_PLAYING("nowPlaying"),
    EQUALIZER("equalizer"),
    DOWNLOADS("downloads"),
    CAR_PLAY("carPlay"),
    SIDEBAR("sidebar"),
    APPLE_WATCH("appleWatch"),
    MAC("mac"),
    ADVANCED("advanced"),
    ;

    /** Maps a settings section to the group of the same name. */
    companion object {
        /**
         * There is no else branch, so a new SettingsSection stops compilation until it is mapped.
         * Groups after SERVICES are never returned here.
         */
        fun fromTab(tab: SettingsSection): SettingsGroup = when (tab) {
            SettingsSection.HOME -> HOME
            SettingsSection.APPEARANCE -> APPEARANCE
            SettingsSection.PLAYBACK -> PLAYBACK
            SettingsSection.SERVICES -> SERVICES
        }
    }
}
