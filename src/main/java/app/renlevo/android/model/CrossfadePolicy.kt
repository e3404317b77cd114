/*
 * Decides whether a crossfade into the next track may start, returning a short reason string when
 * it may not. It also holds the helpers the crossfade path uses: the window test, the skip log
 * line, choosing a local file URI, null-aware string comparisons, gain clamping and equal-power
 * fade gains. resolveSkipReason runs its checks in a fixed order, so the first failing check names
 * the reason. isInCrossfadeWindow and formatSkipLog take that reason string back as an input.
 */
package app.renlevo.android.model

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

object CrossfadePolicy {

    data class AlbumPosition(
        val albumId: String?,
        val discNumber: Int?,
        val trackNumber: Int?,
    ) {
        companion object {
            /**
             * The candidate counts as the album's next track only when both positions share a
             * non-empty album id and have positive track numbers. If both have positive discs, it
             * must be the next track on the same disc or track 1 of the following disc. If neither
             * has a disc, it must be the next number. A disc on only one side fails. Example: disc
             * 1 track 12 to disc 2 track 1 is true; disc 1 track 12 to disc 2 track 2 is false.
             */
            fun isNextTrackInSameAlbum(
                candidate: AlbumPosition,
                previous: AlbumPosition,
            ): Boolean {
                val albumId = previous.albumId
                if (albumId.isNullOrEmpty() || candidate.albumId != albumId) return false
                val prevTrack = previous.trackNumber ?: return false
                val nextTrack = candidate.trackNumber ?: return false
                if (prevTrack <= 0 || nextTrack <= 0) return false
                val prevHasDisc = previous.discNumber != null && previous.discNumber > 0
                val nextHasDisc = candidate.discNumber != null && candidate.discNumber > 0
                return when {
                    prevHasDisc && nextHasDisc ->
                        if (candidate.discNumber == previous.discNumber) {
                            nextTrack == prevTrack + 1
                        } else {
                            candidate.discNumber == previous.discNumber!! + 1 && nextTrack == 1
                        }
                    !prevHasDisc && !nextHasDisc -> nextTrack == prevTrack + 1
                    else -> false
                }
            }
        }
    }

    /**
     * Returns null when a crossfade may start now, otherwise the reason of the first failing
     * check; for example, direct playback is reported even when crossfade is also off.
     */
    fun resolveSkipReason(input: CrossfadeInput): String? {
        if (input.directPlayback) return "direct-playback"
        if (!input.enabled) return "off"
        if (input.alreadyRunningOrAttempted) return "already-attempted"
        if (!input.isPlaying) return "not-playing"
        if (input.isRecoveringStall) return "stall-recovery"
        if (input.sleepAtTrackEndArmed) return "sleep-at-track-end"
        if (input.isLiveStream) return "radio"
        if (input.isRepeatOne) return "repeat-one"
        if (!input.hasNextTrack) return "last-track"
        // Gapless runs through an album are left to play back to back: only when not shuffled,
        // with both positions known and the incoming track directly following the outgoing one.
        if (
            input.gaplessEnabled &&
            !input.isShuffled &&
            input.outgoingAlbumPosition != null &&
            input.incomingAlbumPosition != null &&
            AlbumPosition.isNextTrackInSameAlbum(
                input.incomingAlbumPosition,
                input.outgoingAlbumPosition,
            )
        ) {
            return "same-album-sequence"
        }
        if (!input.nextItemResident) return "next-item-not-resident"
        if (!input.outgoingHasLocalCopy) return "no-local-copy"

        val crossfadeMs = (CrossfadeSettings.safeSeconds(input.crossfadeSeconds) * 1000f).toLong()
        if (crossfadeMs <= 0L) return "zero-duration"
        if (input.trackDurationMs <= 0L) return "track-too-short"
        // The track must last at least three crossfade lengths: with 4 s, a 10 s track is skipped
        // and a 12 s track passes.
        if (input.trackDurationMs < crossfadeMs * 3f) return "track-too-short"
        if (input.positionMs < 0L) return "no-clock"
        val remainingMs = input.trackDurationMs - input.positionMs
        // The window opens crossfadeMs plus handoffLeadMs before the end: with 4000 ms and a 500
        // ms lead, 4500 ms remaining qualifies and 4501 ms does not; a position at or past the end
        // never qualifies.
        if (remainingMs <= 0L || remainingMs > crossfadeMs + input.handoffLeadMs) {
            return "outside-window"
        }
        return null
    }

    /**
     * Recomputes the same window as resolveSkipReason, so a different skip reason can still be
     * reported as falling inside the window.
     */
    fun isInCrossfadeWindow(input: CrossfadeInput, skipReason: String): Boolean {
        if (skipReason == "outside-window") return false
        val crossfadeMs = (CrossfadeSettings.safeSeconds(input.crossfadeSeconds) * 1000f).toLong()
        val windowMs = crossfadeMs + input.handoffLeadMs
        val remainingMs = input.trackDurationMs - input.positionMs
        return remainingMs > 0 && remainingMs <= windowMs
    }

    /**
     * The remaining time is printed in seconds with two decimals, using Locale.ROOT so the decimal
     * separator does not follow the device locale.
     */
    fun formatSkipLog(input: CrossfadeInput, skipReason: String, title: String): String {
        val remainingSec =
            (input.trackDurationMs - input.positionMs) / 1000.0
        return "[CROSSFADE_SKIPPED] reason=$skipReason remaining=" +
            "${String.format(Locale.ROOT, "%.2f", remainingSec)} title=$title"
    }

    fun isFileUri(uri: String?): Boolean = uri?.startsWith("file:") == true

    /**
     * A target that is already a file: URI wins. Otherwise the cached URI is used only if it is a
     * file: URI, belongs to the same track id and isFileOnDisk confirms it. A null or blank target
     * yields null.
     */
    fun resolveLocalUri(
        targetUri: String?,
        targetTrackId: String,
        cachedUri: String?,
        cachedTrackId: String?,
        isFileOnDisk: (String) -> Boolean,
    ): String? {
        if (targetUri.isNullOrBlank()) return null
        if (isFileUri(targetUri)) return targetUri
        if (cachedUri == null || !isFileUri(cachedUri)) return null
        if (cachedTrackId != targetTrackId) return null
        if (!isFileOnDisk(cachedUri)) return null
        return cachedUri
    }

    fun isNonNullEqual(a: String?, b: String?): Boolean = a != null && a == b

    fun isNonNullDifferent(a: String?, b: String?): Boolean = a != null && a != b

    /**
     * A NaN or infinite product yields 0; any other product is clamped to 0..1.
     */
    fun clampedProduct(first: Float, second: Float, third: Float): Float {
        val product = first * second * third
        if (!product.isFinite()) return 0f
        return product.coerceIn(0f, 1f)
    }

    /**
     * As t goes from 0 to 1, the first gain falls from 1 to 0 and the second rises; their squares
     * always sum to 1, so at t = 0.5 both are about 0.707.
     */
    fun equalPowerGains(t: Double): Pair<Float, Float> {
        val clamped = t.coerceIn(0.0, 1.0)
        val angle = clamped * (Math.PI / 2.0)
        return cos(angle).toFloat() to sin(angle).toFloat()
    }
}
