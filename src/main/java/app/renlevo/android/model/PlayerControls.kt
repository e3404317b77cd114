/*
 * Three enums share the RawValued string codes, which parseSelection and toStorageString map to
 * and from comma-joined text. The same code, such as "shuffle", occurs in more than one enum, so
 * the allowed list passed in decides which enum a token parses to. Private default lists supply
 * the fallback when nothing is stored.
 */
package app.renlevo.android.model

/**
 * Player control sets and their parsing/persisting as
 * comma-separated raw value storage.
 */
object PlayerControls {

    // ---------------------------------------------------------------
    // ToggleControl
    // ---------------------------------------------------------------

    interface RawValued {
        /**
         * This is the token written to and read from storage, so changing one would stop
         * previously stored strings from matching.
         */
        val value: String
    }

    enum class ToggleControl(override val value: String) : RawValued {
        SHUFFLE("shuffle"),
        REPEAT("repeat"),
        LIKE("like"),
        AUTOMIX("autoMix"),
        SKIP_BACK("skipBack"),
        SKIP_FORWARD("skipForward"),
    }

    // ---------------------------------------------------------------
    // PlaybackControl
    // ---------------------------------------------------------------

    enum class PlaybackControl(override val value: String) : RawValued {
        SHUFFLE("shuffle"),
        REPEAT("repeat"),
        AUTOMIX("autoMix"),
        SKIP_BACK("skipBack"),
        SKIP_FORWARD("skipForward"),
    }

    // ---------------------------------------------------------------
    // PanelControl
    // ---------------------------------------------------------------

    enum class PanelControl(override val value: String) : RawValued {
        OUTPUT("output"),
        QUEUE("queue"),
        LYRICS("lyrics"),
        SLEEP_TIMER("sleepTimer"),
    }

    // ---------------------------------------------------------------
    // Defaults
    // ---------------------------------------------------------------

    private val panelControls: List<PanelControl> = listOf(
        PanelControl.OUTPUT,
        PanelControl.QUEUE,
        PanelControl.LYRICS,
        PanelControl.SLEEP_TIMER,
    )

    private val toggleControls: List<ToggleControl> = listOf(
        ToggleControl.SHUFFLE,
        ToggleControl.REPEAT,
        ToggleControl.LIKE,
        ToggleControl.AUTOMIX,
    )

    /**
     * This is the fallback for parsePlaybackControls, so the skip controls are off by default.
     */
    private val playbackControls: List<PlaybackControl> = listOf(
        PlaybackControl.SHUFFLE,
        PlaybackControl.REPEAT,
        PlaybackControl.AUTOMIX,
    )

    // ---------------------------------------------------------------
    // Generic parsing / serialization
    // ---------------------------------------------------------------

    fun <T : RawValued> parseSelection(
        rawValue: String?,
        allowed: List<T>,
        fallback: List<T>,
    ): List<T> {
        // Only null selects the fallback. Any stored string, even one with no valid tokens, is
        // treated as an explicit selection.
        if (rawValue == null) return fallback
        // Tokens match exactly, with no trimming and case-sensitive. Unknown tokens are dropped
        // and repeats are kept once in first-seen order, e.g. "repeat,foo,repeat,shuffle" →
        // [REPEAT, SHUFFLE].
        return rawValue.split(',')
            .mapNotNull { token -> allowed.firstOrNull { it.value == token } }
            .distinct()
    }

    /**
     * This is the inverse of parseSelection for the same allowed list, and an empty list gives an
     * empty string.
     */
    fun toStorageString(controls: List<RawValued>): String =
        controls.joinToString(separator = ",") { it.value }

    // -- Playback controls --

    fun withControlToggled(
        current: List<PlaybackControl>,
        control: PlaybackControl,
        enabled: Boolean,
    ): List<PlaybackControl> {
        // Removing the control before appending it moves an enabled control to the end without
        // duplicating it. Disabling an absent control leaves the list as it was.
        val filtered = current.filter { it != control }
        return if (enabled) filtered + listOf(control) else filtered
    }

    /**
     * Converting to a Set drops the stored order.
     */
    fun parsePlaybackControls(rawValue: String?): Set<PlaybackControl> =
        parseSelection(rawValue, PlaybackControl.entries, playbackControls).toSet()

    fun getPlaybackControls(): List<PlaybackControl> = playbackControls

    // -- Seek interval --

    fun getVisibleSlotCount(seekInterval: SeekInterval): Int =
        if (seekInterval.isEnabled) seekInterval.seconds else 15
}
