package app.renlevo.desktop.system

/**
 * Capability flags derived from the current [MprisPlayerState], mirroring the capability
 * properties of the MPRIS spec. These tell desktop controllers which buttons/features
 * are currently usable.
 */
data class MprisCapabilities(
    val canGoNext: Boolean,
    val canGoPrevious: Boolean,
    val canPlay: Boolean,
    val canPause: Boolean,
    val canSeek: Boolean,
    /** False when the player state reports that it cannot be controlled. */
    val canControl: Boolean,
) {
    companion object {
        fun of(state: MprisPlayerState): MprisCapabilities {
            // When the state cannot be controlled, every flag is false whatever the track. This
            // makes the dispatcher drop every gated command.
            if (!state.canControl) {
                return MprisCapabilities(
                    canGoNext = false,
                    canGoPrevious = false,
                    canPlay = false,
                    canPause = false,
                    canSeek = false,
                    canControl = false,
                )
            }
            // Play and pause both need a track. Seeking also needs a positive duration, and a
            // missing track counts as duration 0, so it is not seekable.
            val hasTrack = state.track != null
            return MprisCapabilities(
                canGoNext = state.hasNext,
                canGoPrevious = state.hasPrevious,
                canPlay = hasTrack,
                canPause = hasTrack,
                canSeek = state.seekable && (state.track?.durationMs ?: 0L) > 0L,
                canControl = true,
            )
        }
    }
}
