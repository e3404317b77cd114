package app.renlevo.desktop.system

/**
 * Everything the MPRIS service needs to know about the player, gathered into one snapshot. The
 * service never reaches into the playback layer; the caller maps its own player state onto this and
 * hands it in.
 */
data class MprisPlayerState(
    val playbackState: MprisPlaybackState = MprisPlaybackState.STOPPED,
    val track: MprisTrack? = null,
    /** Playback position in milliseconds. Only published when `Position` is requested. */
    val positionMs: Long = 0,
    /** Volume on a 0.0..1.0 scale. */
    val volume: Double = 1.0,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
    val seekable: Boolean = false,
    /** Whether the queue will accept control at all. */
    val canControl: Boolean = true,
    /** null = no repeat state, so `LoopStatus` is omitted from properties and changes. */
    val loop: MprisLoopMode? = null,
    /** null = no shuffle state, so `Shuffle` is omitted from properties and changes. */
    val shuffle: Boolean? = null,
    /** Playback rate. */
    val rate: Double = 1.0,
)
