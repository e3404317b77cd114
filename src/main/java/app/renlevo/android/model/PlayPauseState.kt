package app.renlevo.android.model

/**
 * Fine-grained playback state used by play/pause UI controls.
 *
 * Describes whether the player is actually rendering audio, is paused, or has
 * nothing to play.
 */
enum class PlayPauseState {
    PLAYING,
    PAUSED,
    IDLE;

    companion object {
        /**
         * Resolves a [PlayPauseState] from runtime snapshot values. Decision order:
         *  - `!hasCurrentSource` → [IDLE] (nothing loaded)
         *  - `currentIsPlaying`   → [PLAYING]
         *  - `currentIsEnded`     → [IDLE]   (stopped at the end of a track)
         *  - otherwise            → [PAUSED]
         */
        fun resolve(
            hasCurrentSource: Boolean,
            currentIsPlaying: Boolean,
            currentIsEnded: Boolean,
        ): PlayPauseState = when {
            // Checked first, so the playing and ended flags are ignored when nothing is loaded.
            !hasCurrentSource -> IDLE
            currentIsPlaying  -> PLAYING
            // Checked only after currentIsPlaying, so a finished track that is not playing reports
            // IDLE, never PAUSED.
            currentIsEnded    -> IDLE
            else              -> PAUSED
        }
    }
}
