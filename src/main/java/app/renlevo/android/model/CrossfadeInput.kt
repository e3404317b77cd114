/*
 * Bundles all the state that CrossfadePolicy.resolveSkipReason reads to decide whether a crossfade
 * may start now. Times are in milliseconds, except crossfadeSeconds, which the policy converts
 * through CrossfadeSettings.safeSeconds.
 */
package app.renlevo.android.model

data class CrossfadeInput(
    val enabled: Boolean,
    val directPlayback: Boolean,
    val crossfadeSeconds: Float,
    val trackDurationMs: Long,
    val positionMs: Long,
    val hasNextTrack: Boolean,
    val nextItemResident: Boolean,
    val isRepeatOne: Boolean,
    val isLiveStream: Boolean,
    val outgoingHasLocalCopy: Boolean,
    val isPlaying: Boolean,
    val alreadyRunningOrAttempted: Boolean,
    val isRecoveringStall: Boolean,
    val sleepAtTrackEndArmed: Boolean,
    val handoffLeadMs: Long,
    val isShuffled: Boolean,
    val outgoingAlbumPosition: CrossfadePolicy.AlbumPosition?,
    val incomingAlbumPosition: CrossfadePolicy.AlbumPosition?,
    val gaplessEnabled: Boolean,
)
