/*
 * Holds an immutable snapshot of desktop playback (queue and index, timing, shuffle and repeat
 * flags, radio and engine state) and derives display values from it. The smart-shuffle fields are
 * private and are read only through shuffleMode and isSmartShuffleSuggested. A non-null guarded
 * position overrides positionMs wherever progress is computed.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.PlaylistMix
import app.renlevo.android.model.Track
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.ShuffleMode

data class DesktopPlaybackState(
    val queue: List<Track> = emptyList(),
    val index: Int = -1,
    val playlistMixInUpNext: PlaylistMix? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isTranscoding: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffleEnabled: Boolean = false,
    private val smartShuffle: Boolean = false,
    private val smartShuffleAvailable: Boolean = false,
    private val smartShuffleSuggestedIds: Set<String> = emptySet(),
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val radio: RadioPlayback? = null,
    val playInstance: Long? = null,
    val bufferedPositionMs: Long = 0L,
    val reachedEndOfQueue: Boolean = false,
    val isLiveStream: Boolean = false,
    val playbackSpeed: Double = 1.0,
    val canSeek: Boolean = true,
    val canSetVolume: Boolean = true,
    val engine: PlayerState = PlayerState.Starting,
    private val guardedPositionMsOrNull: Long? = null,
) {
    val progressFraction: Float get() = progress
    /**
     * Divides the guarded position by the duration and clamps the result, so 30000 of 120000 gives
     * 0.25, an overshoot gives 1, and a zero or negative duration gives 0.
     */
    val progress: Float get() = if (durationMs <= 0L) 0f else (guardedPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    val shuffleMode: ShuffleMode get() = ShuffleMode.fromFlags(shuffleEnabled, smartShuffle)
    val hasRadio: Boolean get() = radio != null
    fun hasRadio(): Boolean = hasRadio
    val isShuffleEnabled: Boolean get() = shuffleEnabled
    val isPlayingAndBuffering: Boolean get() = isPlaying && isBuffering
    /**
     * While radio is set, no queue track counts as current; an index of -1 or out of range also
     * yields null.
     */
    val currentTrack: Track? get() = if (hasRadio) null else queue.getOrNull(index)
    val hasCurrentTrack: Boolean get() = currentTrack != null
    val hasPlayableItem: Boolean get() = hasRadio || hasCurrentTrack
    /**
     * When no guarded value is set, this falls back to the raw positionMs.
     */
    val guardedPositionMs: Long get() = guardedPositionMsOrNull ?: positionMs

    fun isSmartShuffleSuggested(track: Track): Boolean =
        track.id in smartShuffleSuggestedIds
}
