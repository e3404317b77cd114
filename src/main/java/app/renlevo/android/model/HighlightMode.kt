package app.renlevo.android.model

/**
 * How the player highlights the lyric line that is currently sung.
 *
 *  * [AUTO]: word-by-word emphasis when the track's lyrics have word timing,
 *     whole-line highlight otherwise.
 *  * [WORD_BY_WORD]: karaoke-style emphasis on each word within the active line,
 *     approximated from line-level LRC timing.
 *  * [LINE_ONLY]: highlight the whole active line at once.
 */
enum class HighlightMode {
    AUTO,
    WORD_BY_WORD,
    LINE_ONLY,
    ;

    /**
     * Display text only. Persistence round-trips through the constant name.
     */
    val label: String
        get() = when (this) {
            AUTO -> "Auto"
            WORD_BY_WORD -> "Word by word (karaoke)"
            LINE_ONLY -> "Highlight whole line"
        }

    val description: String
        get() = when (this) {
            AUTO -> "Word by word when the lyrics have word timing, otherwise the whole line."
            WORD_BY_WORD -> "Each word in the active line lights up as it's sung, approximated from line-level LRC timing."
            LINE_ONLY -> "The whole active line lights up at once. Cleaner, less motion."
        }

    /**
     * The mode the player should actually render, given whether the current
     * track's lyrics carry real (word-level) sync:
     *
     *  * [WORD_BY_WORD] and [LINE_ONLY] are explicit choices, honored on every
     *     track regardless of lyric structure.
     *  * [AUTO] resolves to word emphasis when [hasRealSync] is true, whole line otherwise.
     */
    fun resolve(hasRealSync: Boolean): HighlightMode = when (this) {
        // AUTO never survives resolve. The result is always one of the two explicit modes.
        AUTO -> if (hasRealSync) WORD_BY_WORD else LINE_ONLY
        WORD_BY_WORD, LINE_ONLY -> this
    }

    companion object {
        /**
         * Total parse for persisted-setting deserialization: a recognized name
         * maps to its mode; anything else degrades to [LINE_ONLY]. A null
         * (absent key or no saved settings) means [AUTO].
         */
        fun parseOrDefault(raw: String?): HighlightMode {
            // An absent setting and an unrecognized one differ: null gives AUTO, and an unknown
            // stored name gives LINE_ONLY.
            if (raw == null) return AUTO
            return parse(raw) ?: LINE_ONLY
        }

        /** Same rule as [parseOrDefault], with the name lookup supplied by the caller. */
        fun parseOrDefault(raw: String?, resolve: (String) -> HighlightMode?): HighlightMode {
            // The caller's lookup gets the same fallbacks, and its null result also degrades to
            // LINE_ONLY.
            if (raw == null) return AUTO
            return resolve(raw) ?: LINE_ONLY
        }

        /**
         * Exact, case-sensitive match on the constant name, not on label. Renaming a constant
         * makes previously saved values parse as LINE_ONLY.
         */
        private fun parse(raw: String): HighlightMode? =
            HighlightMode.entries.firstOrNull { it.name == raw }
    }
}
