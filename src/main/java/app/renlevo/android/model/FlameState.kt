package app.renlevo.android.model

/**
 * Three-state "flame" badge shown on similar-songs candidates.
 *
 * - [NONE]  — the id set is empty.
 * - [BLANK] — the id set is not empty, but this track is not in it.
 * - [FLAME] — the track is in the id set.
 */
enum class FlameState {
    NONE,
    BLANK,
    FLAME,

    ;

    companion object {
        /**
         * @param trackId  Subsonic id being rendered.
         * @param trackIds set of ids known to be in the active source. Empty set ⇒ [NONE].
         */
        fun resolve(trackId: String, trackIds: Set<String>): FlameState =
            if (trackIds.isEmpty()) {
                // This is checked first so that, with no known ids, every track shows NONE rather
                // than BLANK.
                NONE
            } else if (trackId in trackIds) {
                FLAME
            } else {
                BLANK
            }
    }
}
