/*
 * Sorts log lines into diagnostic channels, each with a key, a display label and a description.
 * fromLogTag lowercases the tag and tests the substring groups in a fixed order, so the first
 * group that matches wins. A tag that contains both "[connect]" and "cast" goes to CONNECT, and a
 * tag that matches no group gives null.
 */
package app.renlevo.android.model.diag

enum class DiagChannel(val key: String, val label: String, val explanation: String, private val desktopOnly: Boolean = false) {
    PLAYBACK("app.renlevo.diag.channel.playback", "Playback", "Decoding, buffering and gapless handover."),
    DOWNLOADS("app.renlevo.diag.channel.downloads", "Downloads", "Fetching songs for offline, and where they land."),
    ARTWORK("app.renlevo.diag.channel.artwork", "Artwork", "Cover art requests and the image cache."),
    SYNC("app.renlevo.diag.channel.sync", "Scrobbling and sync", "Play counts, Last.fm, ListenBrainz and the play queue."),
    CONNECTION("app.renlevo.diag.channel.connection", "Server connection", "Reaching your server: which address is used, and switching between home and away."),
    CAST("app.renlevo.diag.channel.cast", "Casting", "Finding speakers and televisions, and sending audio to them."),
    ROCKBOX("app.renlevo.diag.channel.rockbox", "Rockbox player", "Copying to a plugged-in player, and syncing it.", desktopOnly = true),
    CONNECT("app.renlevo.diag.channel.connect", "Connect and Send to", "Playing on and controlling your other RenleVo devices, and sending music to them.");

    companion object {
        fun fromLogTag(tag: String): DiagChannel? {
            val stripped = tag.lowercase()
            // True when the lowercased tag contains any of the given substrings anywhere, not only
            // as whole words.
            fun has(vararg needles: String): Boolean = needles.any { stripped.contains(it) }
            return when {
                has("[connect]", "[sendto]", "[card]", "[connect/") -> CONNECT
                has("rockbox", "ipod", "the player", "m3u8", "auto-sync", "#f620", "#f621", "#722") -> ROCKBOX
                // ROCKBOX is tested before PLAYBACK, so a tag with both "ipod" and "buffering"
                // goes to ROCKBOX.
                has("libvlc", "vlc", "decoder", "gapless", "crossfade", "replaygain", "audiotrack", "exoplayer", "media3", "playback", "transcode", "buffering") -> DiagChannel.PLAYBACK
                // Broad needles such as "cast" also match longer words, so a tag containing
                // "broadcast" lands here once the earlier groups fail.
                has("cast", "chromecast", "upnp", "ssdp", "receiver", "renderer", "transportcontrol", "media route") -> CAST
                has("[reachability]", "re-probe", "home address") -> CONNECTION
                has("download", "offline", "cache dir", "staging") -> DOWNLOADS
                has("artwork", "cover", "coverart", "image cache", "artworkstore") -> ARTWORK
                // SYNC is tested last, so a tag with both "offline" and "scrobble" goes to
                // DOWNLOADS.
                has("scrobble", "last.fm", "lastfm", "listenbrainz", "saveplayqueue", "nowplaying") -> DiagChannel.SYNC
                else -> null
            }
        }

        /**
         * True only for CONNECT lines whose text contains "] error: ". Unlike the tag matching,
         * this test is case-sensitive.
         */
        fun isConnectError(channel: DiagChannel?, text: String): Boolean = channel == CONNECT && text.contains("] error: ")
    }
}
