package app.renlevo.android.model.connect

import app.renlevo.android.model.NowPlayingEntry

/**
 * Matches a now-playing entry to the Connect peer that produces it, using the
 * client kind carried in the entry's player name ("RenleVo <Kind>").
 */
object PeerResolver {

    /** One Connect peer as the resolver needs to see it. */
    internal data class Peer(
        val id: String,
        /** Client kind as returned by [parseKind], e.g. "iphone". */
        val kind: String,
        /** Track the peer is playing, or null when it reports no state. */
        val currentTrackId: String?,
        val onRadio: Boolean,
    ) {
        /** Plays the given track and is not on radio. */
        fun playsTrack(trackId: String): Boolean =
            !onRadio && currentTrackId == trackId

        /** Not on radio and names no track. */
        fun hasNoTrack(): Boolean = !onRadio && currentTrackId == null
    }

    /**
     * Extracts the client kind from a Connect peer display name. Returns null
     * for names this client does not recognise.
     */
    internal fun parseKind(displayName: String?): String? {
        // The prefix match includes the space and is case-sensitive, so "RenleVo" alone is not
        // recognised; the kind after it is case-insensitive.
        if (displayName == null || !displayName.startsWith("RenleVo ")) return null
        val rest = displayName.removePrefix("RenleVo ")
        // Lowercased, so "RenleVo iPhone" gives "iphone". Two-word kinds lose their space: "Apple
        // TV" gives "appletv".
        return when (val kind = rest.lowercase()) {
            "android", "ipad", "iphone", "linux", "mac", "windows" -> kind
            "apple tv" -> "appletv"
            "android tv" -> "androidtv"
            else -> null
        }
    }

    /**
     * Resolves the Connect peer that is producing the listen described by
     * [nowPlaying], or null when this play should break alone.
     *
     * Three tiers, strictest first, everything falling through to break-alone:
     * 1. The only peer of the same kind that plays the track now.
     * 2. The only peer of that kind on the network, if it reports no track.
     * 3. Otherwise null.
     */
    internal fun matchPeerName(nowPlaying: NowPlayingEntry, peers: List<Peer>): String? {
        val kind = parseKind(nowPlaying.playerName) ?: return null
        val sameKind = peers.filter { it.kind == kind }

        val onTrack = sameKind.filter { it.playsTrack(nowPlaying.track.id) }
        if (onTrack.size == 1) return onTrack[0].id
        // Several peers on the same track cannot be told apart, so this returns null without
        // trying tier 2.
        if (onTrack.size > 1) return null

        val alive = sameKind.filter { it.hasNoTrack() }
        // This needs the only peer of this kind overall, not just the only idle one. An idle peer
        // next to one on radio or another track stays unmatched.
        if (sameKind.size == 1 && alive.size == 1) return alive[0].id

        return null
    }

    /** Human-readable account of the matching decision, for the trace log. */
    internal fun describeMatch(nowPlaying: NowPlayingEntry, peers: List<Peer>): String {
        val kind = parseKind(nowPlaying.playerName)
            ?: return "not a RenleVo client (${nowPlaying.playerName ?: "unnamed"})"
        val sameKind = peers.filter { it.kind == kind }
        if (sameKind.isEmpty()) return "no Connect peer of kind $kind on this network"
        val onTrack = sameKind.filter { it.playsTrack(nowPlaying.track.id) }
        if (onTrack.size == 1) return "matched ${onTrack[0].id} by the track it plays"
        if (onTrack.size > 1) return "${onTrack.size} peers of kind $kind play this track; cannot tell them apart"
        // Mirrors the tier-2 check in matchPeerName. Keep the two in step so the log explains the
        // real result.
        if (sameKind.size == 1 && sameKind[0].hasNoTrack()) {
            return "matched ${sameKind[0].id}, the only peer of kind $kind"
        }
        return "${sameKind.size} peers of kind $kind, none reported this track"
    }

    /**
     * What the header shows for one local player.
     *
     * - [showCard]: the player appears in the header at all.
     * - [showControl]: the pause/play button appears.
     */
    data class Visibility(val showCard: Boolean, val showControl: Boolean)

    /**
     * A stalled player shows nothing. Otherwise the control follows
     * [keepForBackground], and while scrobbling locally the card does too.
     */
    fun visibilityFor(
        isScrobblingLocally: Boolean,
        isStalled: Boolean,
        keepForBackground: Boolean,
    ): Visibility = when {
        /**
         * A stalled player hides everything, whatever the other flags say.
         */
        isStalled -> Visibility(showCard = false, showControl = false)
        /**
         * When scrobbling locally with keepForBackground false, the card is hidden as well as the
         * control.
         */
        isScrobblingLocally -> Visibility(showCard = keepForBackground, showControl = keepForBackground)
        else -> Visibility(showCard = true, showControl = keepForBackground)
    }
}
