package app.renlevo.android.model.settings

/**
 * A group of settings screens. Each section belongs to a [SettingsCategory] and lists the
 * [SettingsScreen]s it shows.
 */
enum class SettingsSection {
    THEME_AND_ACCENT,
    NOW_PLAYING_LOOK,
    LYRICS_LOOK,
    ARTISTS_AND_ALBUMS,
    WIDGETS,
    LANGUAGE,
    QUALITY_AND_STREAMING,
    EQUALIZER_AND_EFFECTS,
    ADVANCED_PLAYBACK,
    ;

    /** The category this section belongs to. */
    val category: SettingsCategory
        get() = when (this) {
            // This `when` has no `else`, so a new entry must be given a category here before the
            // code compiles.
            THEME_AND_ACCENT,
            NOW_PLAYING_LOOK,
            LYRICS_LOOK,
            ARTISTS_AND_ALBUMS,
            WIDGETS,
            LANGUAGE,
            -> SettingsCategory.APPEARANCE
            QUALITY_AND_STREAMING,
            EQUALIZER_AND_EFFECTS,
            ADVANCED_PLAYBACK,
            -> SettingsCategory.PLAYBACK
        }

    /** The screens this section groups, unfiltered. Empty for [ADVANCED_PLAYBACK]. */
    val sections: List<SettingsScreen>
        get() = when (this) {
            THEME_AND_ACCENT -> listOf(SettingsScreen.APPEARANCE, SettingsScreen.SIDEBAR)
            NOW_PLAYING_LOOK -> listOf(SettingsScreen.NOW_PLAYING, SettingsScreen.JUMP)
            LYRICS_LOOK -> listOf(SettingsScreen.LYRICS)
            ARTISTS_AND_ALBUMS -> listOf(SettingsScreen.ARTIST_DISPLAY)
            WIDGETS -> listOf(SettingsScreen.WIDGETS)
            LANGUAGE -> listOf(SettingsScreen.LANGUAGE)
            QUALITY_AND_STREAMING ->
                listOf(SettingsScreen.PLAYBACK, SettingsScreen.INTERRUPTIONS, SettingsScreen.SLEEP_TIMER)
            EQUALIZER_AND_EFFECTS ->
                listOf(SettingsScreen.REPLAY_GAIN, SettingsScreen.CROSSFADE, SettingsScreen.EQUALIZER)
            // Because this list is empty, filterBy returns an empty list for every form factor.
            ADVANCED_PLAYBACK -> emptyList()
        }

    /** The [sections] that are available on [formFactor]. */
    fun filterBy(formFactor: FormFactor): List<SettingsScreen> =
        sections.filter { it.isAvailableOn(formFactor) }
}
