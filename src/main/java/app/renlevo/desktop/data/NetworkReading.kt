/*
 * Wraps three network flags and answers download, streaming and offline questions by delegating to
 * PlaybackRules, with fromLimits building a reading from optional bandwidth limits.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.PlaybackRules

/** Snapshot of the network state checked by [PlaybackRules]. */
data class NetworkReading(
    val known: Boolean,
    val hasNetwork: Boolean,
    val notMetered: Boolean,
) {
    fun allowsDownloads(): Boolean =
        PlaybackRules.allowsStart(known, hasNetwork, notMetered)

    fun allowsStreaming(): Boolean =
        PlaybackRules.allowsPrefetch(known, hasNetwork, notMetered)

    val isKnownOffline: Boolean get() = PlaybackRules.isActiveNotReady(known, hasNetwork)

    /** A known reading with a usable network. */
    val isOnline: Boolean get() = known && hasNetwork

    companion object {
        val UNKNOWN = NetworkReading(known = false, hasNetwork = false, notMetered = false)
        val ONLINE_UNMETERED = NetworkReading(known = true, hasNetwork = true, notMetered = true)

        /**
         * With both limits null the reading is unknown; otherwise a null limit counts as no
         * restriction. For example downstream 40 and upstream null gives known, no network, not
         * metered, while downstream null and upstream 3 gives known, network, metered.
         */
        fun fromLimits(downstreamKbps: Long?, upstreamKbps: Long?): NetworkReading {
            if (downstreamKbps == null && upstreamKbps == null) return UNKNOWN
            val networkUsable = (downstreamKbps == null || downstreamKbps >= 50L)
            val notMeteredResult = if (upstreamKbps == null) {
                true
            } else {
                upstreamKbps != 1L && upstreamKbps != 3L
            }
            return NetworkReading(known = true, hasNetwork = networkUsable, notMetered = notMeteredResult)
        }
    }
}
