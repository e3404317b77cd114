package app.renlevo.android.model

/**
 * With the toggle off the formatter is never called, and the result is null.
 */
object OptionalLabel {
    /** [value] when the toggle is on, else null — the optional subtitle line. */
    fun valueIfEnabled(value: String?, show: Boolean): String? = if (show) value else null

    /** The track's composers when the toggle is on, else null. */
    fun artistIfEnabled(track: Track, show: Boolean): String? =
        if (show) ComposerFormatter.formatTrackComposers(track) else null
}
