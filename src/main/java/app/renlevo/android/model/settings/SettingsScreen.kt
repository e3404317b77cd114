/*
 * Lists the 32 settings screens and decides which of them show on each form factor. The category a
 * screen belongs to is found by scanning SettingsCategory.screens, not stored here. isAvailableOn
 * is an exhaustive when, so a new constant will not compile until it gets a branch. The
 * declaration order here differs from the category lists: TROUBLESHOOTING sits among the playback
 * screens but is listed under ABOUT.
 */
package app.renlevo.android.model.settings

/**
 * The 32 settings screens; the page set per category is given by
 * [SettingsCategory.screens].
 */
enum class SettingsScreen {
    SERVER,
    SAVED_SERVERS,
    SERVER_HEALTH,
    LIBRARY_DATA,
    PLAYBACK,
    INTERRUPTIONS,
    SLEEP_TIMER,
    REPLAY_GAIN,
    CROSSFADE,
    EQUALIZER,
    TROUBLESHOOTING,
    APPEARANCE,
    JUMP,
    ARTIST_DISPLAY,
    SIDEBAR,
    NOW_PLAYING,
    LYRICS,
    WIDGETS,
    LANGUAGE,
    LAST_FM,
    LISTEN_BRAINZ,
    MUSIC_DATA,
    STATS,
    ANDROID_AUTO,
    CAST,
    WATCH,
    ROCKBOX,
    DOWNLOADS,
    DATA_USAGE,
    LICENCE,
    ABOUT,
    KEYBOARD_SHORTCUTS;

    /** The top-level category listing this screen, or null if none does. */
    fun category(): SettingsCategory? =
        SettingsCategory.entries.firstOrNull { this in it.screens() }

    /** Whether this screen shows on [formFactor]. */
    fun isAvailableOn(formFactor: FormFactor): Boolean = when (this) {
        // SERVER and ABOUT are the only screens true on all four form factors, which keeps their
        // categories on WEAR.
        SERVER -> true
        SAVED_SERVERS -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        SERVER_HEALTH, LIBRARY_DATA -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        // Branches written as "not WEAR" cover DESKTOP, PHONE and TV. They are the only way a
        // screen other than SERVER and ABOUT reaches TV: on TV that gives PLAYBACK, APPEARANCE,
        // JUMP and LYRICS.
        PLAYBACK -> formFactor != FormFactor.WEAR
        // These screens are false on every form factor, so screensFor never returns them. This
        // leaves STORAGE with DOWNLOADS as its only possible screen.
        INTERRUPTIONS, SLEEP_TIMER, DATA_USAGE -> false
        REPLAY_GAIN -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        CROSSFADE, EQUALIZER, TROUBLESHOOTING -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        APPEARANCE, JUMP -> formFactor != FormFactor.WEAR
        ARTIST_DISPLAY -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        // SIDEBAR, ROCKBOX and LICENCE are desktop-only, while WIDGETS, LANGUAGE, ANDROID_AUTO,
        // WATCH and KEYBOARD_SHORTCUTS are phone-only.
        SIDEBAR -> formFactor == FormFactor.DESKTOP
        NOW_PLAYING -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        LYRICS -> formFactor != FormFactor.WEAR
        WIDGETS -> formFactor == FormFactor.PHONE
        LANGUAGE -> formFactor == FormFactor.PHONE
        LAST_FM, LISTEN_BRAINZ, MUSIC_DATA -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        STATS -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        ANDROID_AUTO -> formFactor == FormFactor.PHONE
        CAST -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        WATCH -> formFactor == FormFactor.PHONE
        ROCKBOX -> formFactor == FormFactor.DESKTOP
        DOWNLOADS -> formFactor == FormFactor.DESKTOP || formFactor == FormFactor.PHONE
        LICENCE -> formFactor == FormFactor.DESKTOP
        ABOUT -> true
        // On DESKTOP, the ABOUT category shows LICENCE, ABOUT and TROUBLESHOOTING but not
        // KEYBOARD_SHORTCUTS.
        KEYBOARD_SHORTCUTS -> formFactor == FormFactor.PHONE
    }
}
