package app.renlevo.desktop.system

import app.renlevo.android.api.SubsonicAuth

/**
 * Pure mapping from a [MprisPlayerState] to the `org.mpris.MediaPlayer2(.Player)` property maps,
 * plus every MPRIS-shaped conversion the D-Bus adapter needs (microsecond times, the
 * track-ID resolution, seek clamping) and the `PropertiesChanged` change-set, so all
 * of it is unit-testable without a bus.
 *
 * Nothing in this object touches D-Bus; it only turns state into the shapes the bus carries.
 */
object MprisProperties {
    // ----- Names and object paths -----------------------------------------------------------

    /** The `org.mpris.MediaPlayer2` root interface name. */
    const val ROOT_INTERFACE: String = "org.mpris.MediaPlayer2"

    /** The `org.mpris.MediaPlayer2.Player` interface name. */
    const val PLAYER_INTERFACE: String = "org.mpris.MediaPlayer2.Player"

    /** The well-known bus name the service claims. */
    const val BUS_NAME: String = "org.mpris.MediaPlayer2.renlevo"

    // ----- Metadata dictionary keys ----------------------------------------------------------

    /** The per-track D-Bus object path value of the required `mpris:trackid` key. */
    const val KEY_TRACK_ID: String = "mpris:trackid"

    /** Track length, in microseconds (an int64). */
    const val KEY_LENGTH: String = "mpris:length"

    /** Album cover art URL. Dropped when the URL carries credentials. */
    const val KEY_ART_URL: String = "mpris:artUrl"

    /** Track title. */
    const val KEY_TITLE: String = "xesam:title"

    /** Track artists (a list of strings). */
    const val KEY_ARTIST: String = "xesam:artist"

    /** Album name. */
    const val KEY_ALBUM: String = "xesam:album"

    /** A Renlevo-namespaced key carrying the raw Subsonic song id. */
    const val KEY_RENLEVO_TRACK_ID: String = "renlevo:trackId"

    /** Renlevo-namespaced Subsonic artist id, see [KEY_RENLEVO_TRACK_ID]. */
    const val KEY_RENLEVO_ARTIST_ID: String = "renlevo:artistId"

    /** Renlevo-namespaced Subsonic album id, see [KEY_RENLEVO_TRACK_ID]. */
    const val KEY_RENLEVO_ALBUM_ID: String = "renlevo:albumId"

    // ----- Root-interface property names ------------------------------------------------------

    const val PROP_CAN_RAISE: String = "CanRaise"

    const val PROP_CAN_QUIT: String = "CanQuit"

    const val PROP_IDENTITY: String = "Identity"

    const val PROP_DESKTOP_ENTRY: String = "DesktopEntry"

    const val PROP_SUPPORTED_URI_SCHEMES: String = "SupportedUriSchemes"

    const val PROP_SUPPORTED_MIME_TYPES: String = "SupportedMimeTypes"

    /** Constant: Renlevo publishes no track list. */
    const val PROP_HAS_TRACK_LIST: String = "HasTrackList"

    /** Constant: there is no fullscreen window mode. */
    const val PROP_FULLSCREEN: String = "Fullscreen"

    /** Constant: see [PROP_FULLSCREEN]. */
    const val PROP_CAN_SET_FULLSCREEN: String = "CanSetFullscreen"

    // ----- Player-interface property names ----------------------------------------------------

    const val PROP_PLAYBACK_STATUS: String = "PlaybackStatus"

    const val PROP_LOOP_STATUS: String = "LoopStatus"

    const val PROP_SHUFFLE: String = "Shuffle"

    const val PROP_VOLUME: String = "Volume"

    const val PROP_POSITION: String = "Position"

    const val PROP_RATE: String = "Rate"

    const val PROP_MINIMUM_RATE: String = "MinimumRate"

    const val PROP_MAXIMUM_RATE: String = "MaximumRate"

    const val PROP_METADATA: String = "Metadata"

    const val PROP_CAN_GO_NEXT: String = "CanGoNext"

    const val PROP_CAN_GO_PREVIOUS: String = "CanGoPrevious"

    const val PROP_CAN_PLAY: String = "CanPlay"

    const val PROP_CAN_PAUSE: String = "CanPause"

    const val PROP_CAN_SEEK: String = "CanSeek"

    const val PROP_CAN_CONTROL: String = "CanControl"

    private const val MICROS_PER_MILLI = 1_000L

    // ----- Time conversion (MPRIS works in microseconds; the rest of the app in ms) -----------

    /** Milliseconds to the microseconds MPRIS uses for length and position. */
    fun millisToMicros(millis: Long): Long = millis * MICROS_PER_MILLI

    /** Microseconds from a `Position` property set or a `Seek` offset, back to milliseconds. */
    fun microsToMillis(micros: Long): Long = micros / MICROS_PER_MILLI

    // ----- Metadata --------------------------------------------------------------------------

    /**
     * The MPRIS metadata dictionary for [track], or the no-track metadata when there is no
     * current item.
     *
     * Only fields Renlevo actually knows are emitted: an absent title is an absent key, never
     * `"Unknown"`. `artUrl` rides along but is dropped when it carries credentials, and the
     * Renlevo track id is always present.
     */
    fun metadata(track: MprisTrack?): Map<String, MprisValue> {
        // MPRIS reserves this path for "no current track"; `mpris:trackid` is still sent, so the
        // map is never empty.
        if (track == null) {
            return mapOf(KEY_TRACK_ID to MprisValue.Path("/org/mpris/MediaPlayer2/TrackList/NoTrack"))
        }
        val out = linkedMapOf<String, MprisValue>()
        // Built by the same `trackPath` that `resolveSetPosition` compares against, so a path
        // published here matches exactly when a client echoes it back.
        out[KEY_TRACK_ID] = MprisValue.Path(DBusObjectPath.trackPath(track.id))
        // A zero, negative or null duration omits the length key. For example, 210000 ms becomes
        // 210000000 µs.
        track.durationMs?.takeIf { it > 0 }?.let { out[KEY_LENGTH] = MprisValue.Int64(millisToMicros(it)) }
        track.title?.takeIf { it.isNotBlank() }?.let { out[KEY_TITLE] = MprisValue.Text(it) }
        // Blank names are removed. If none remain, the key is omitted rather than sent as an empty
        // list.
        val artists = track.artists.filter { it.isNotBlank() }
        if (artists.isNotEmpty()) {
            out[KEY_ARTIST] = MprisValue.TextList(artists)
        }
        track.album?.takeIf { it.isNotBlank() }?.let { out[KEY_ALBUM] = MprisValue.Text(it) }
        // The raw id is the only Renlevo key written unconditionally. The artist and album ids
        // are skipped when null or blank.
        out[KEY_RENLEVO_TRACK_ID] = MprisValue.Text(track.id)
        track.artistId?.takeIf { it.isNotBlank() }?.let { out[KEY_RENLEVO_ARTIST_ID] = MprisValue.Text(it) }
        track.albumId?.takeIf { it.isNotBlank() }?.let { out[KEY_RENLEVO_ALBUM_ID] = MprisValue.Text(it) }
        // Inserted last, so key order is unaffected when the URL is rejected.
        track.artUrl?.takeIf { it.isNotBlank() && !carriesCredentials(it) }
            ?.let { out[KEY_ART_URL] = MprisValue.Text(it) }
        return out
    }

    /**
     * True when a cover-art URL still carries a credential query parameter and so must stay off
     * the IPC bus.
     */
    internal fun carriesCredentials(url: String): Boolean {
        // A URL without '?' yields an empty query and is treated as credential-free.
        val query = url.substringAfter('?', missingDelimiterValue = "")
        if (query.isEmpty()) return false
        // Parameter names are matched exactly and case-sensitively. A parameter without '=' is
        // compared by its whole text.
        return query.split('&').any { param ->
            param.substringBefore('=') in CREDENTIAL_PARAMETERS
        }
    }

    /** Query parameter names that carry Subsonic credentials. */
    private val CREDENTIAL_PARAMETERS: Set<String> = SubsonicAuth.RESERVED_PARAMS

    // ----- Root interface --------------------------------------------------------------------

    /**
     * Root-interface property group. `HasTrackList`, `Fullscreen` and `CanSetFullscreen` are
     * always false.
     */
    fun rootProperties(identity: MprisIdentity): Map<String, MprisValue> = linkedMapOf(
        PROP_IDENTITY to MprisValue.Text(identity.identity),
        PROP_DESKTOP_ENTRY to MprisValue.Text(identity.desktopEntry),
        PROP_SUPPORTED_URI_SCHEMES to MprisValue.TextList(identity.supportedUriSchemes),
        PROP_SUPPORTED_MIME_TYPES to MprisValue.TextList(identity.supportedMimeTypes),
        PROP_CAN_RAISE to MprisValue.Bool(identity.canRaise),
        PROP_CAN_QUIT to MprisValue.Bool(identity.canQuit),
        PROP_HAS_TRACK_LIST to MprisValue.Bool(false),
        PROP_FULLSCREEN to MprisValue.Bool(false),
        PROP_CAN_SET_FULLSCREEN to MprisValue.Bool(false),
    )

    // ----- Player interface ------------------------------------------------------------------

    /**
     * Player-interface property group. `Position` is included only when [includePosition] is true,
     * so it does not ride along on every `PropertiesChanged`.
     */
    fun playerProperties(state: MprisPlayerState, includePosition: Boolean = true): Map<String, MprisValue> {
        // Computed once so every Can* flag below reflects the same snapshot.
        val cap = MprisCapabilities.of(state)
        val out = linkedMapOf<String, MprisValue>()
        // linkedMapOf keeps insertion order, so the keys are always emitted in this order.
        out[PROP_PLAYBACK_STATUS] = MprisValue.Text(state.playbackState.dbusValue)
        state.loop?.let { out[PROP_LOOP_STATUS] = MprisValue.Text(it.dbusValue) }
        state.shuffle?.let { out[PROP_SHUFFLE] = MprisValue.Bool(it) }
        // A NaN, infinite or non-positive rate falls back to 1.0 so the property stays well-defined.
        val rate = if (state.rate.isFinite() && state.rate > 0) state.rate else 1.0
        out[PROP_RATE] = MprisValue.Float64(rate)
        // Bracketing with 1.0 keeps the rate inside its own bounds. For example, rate 1.5 gives
        // min 1.0 and max 1.5, and rate 0.5 gives min 0.5 and max 1.0.
        out[PROP_MINIMUM_RATE] = MprisValue.Float64(minOf(1.0, rate))
        out[PROP_MAXIMUM_RATE] = MprisValue.Float64(maxOf(1.0, rate))
        out[PROP_METADATA] = MprisValue.Dict(metadata(state.track))
        out[PROP_VOLUME] = MprisValue.Float64(clampVolume(state.volume))
        // Change-sets pass false, so a client reads `Position` only on request.
        if (includePosition) {
            // For example, 90000 ms is published as 90000000 µs.
            out[PROP_POSITION] = MprisValue.Int64(millisToMicros(state.positionMs))
        }
        out[PROP_CAN_GO_NEXT] = MprisValue.Bool(cap.canGoNext)
        out[PROP_CAN_GO_PREVIOUS] = MprisValue.Bool(cap.canGoPrevious)
        out[PROP_CAN_PLAY] = MprisValue.Bool(cap.canPlay)
        out[PROP_CAN_PAUSE] = MprisValue.Bool(cap.canPause)
        out[PROP_CAN_SEEK] = MprisValue.Bool(cap.canSeek)
        out[PROP_CAN_CONTROL] = MprisValue.Bool(cap.canControl)
        return out
    }

    /**
     * The `PropertiesChanged` payload for a player-state transition: the complete current set
     * except `Position`.
     */
    fun changedPlayerProperties(state: MprisPlayerState): Map<String, MprisValue> =
        playerProperties(state, includePosition = false)

    // ----- Volume ----------------------------------------------------------------------------

    /** MPRIS volume is a double on 0.0..1.0; NaN maps to 0.0 and out-of-range values are clamped. */
    fun clampVolume(volume: Double): Double = when {
        // Checked first because every comparison with NaN is false, so NaN would otherwise fall
        // through to `else` unchanged.
        volume.isNaN() -> 0.0
        volume < 0.0 -> 0.0
        volume > 1.0 -> 1.0
        else -> volume
    }

    // ----- SetPosition / Seek ----------------------------------------------------------------

    /**
     * Resolve a `SetPosition` request to the media id it addresses, or null when it must be ignored.
     *
     * A set whose `TrackId` does not exactly name the currently-playing item is stale and must not
     * be applied. So is one arriving with no current track. The set is honoured only on an exact,
     * whole-path match.
     *
     * @param requestedPath the object path the caller addressed.
     * @return the current track's media id when the addressed path names it, else null.
     */
    fun resolveSetPosition(state: MprisPlayerState, requestedPath: String): String? {
        // With no current track, every `SetPosition` is ignored.
        val current = state.track ?: return null
        // A plain string comparison: a prefix, a differently-cased path or a path for another id
        // never matches.
        return if (DBusObjectPath.trackPath(current.id) == requestedPath) current.id else null
    }

    /**
     * Clamp an absolute seek target to the current track.
     *
     * @param targetMs the requested position in milliseconds.
     * @return the target clamped to `0..durationMs` when the duration is known. An unknown
     *   duration leaves the upper bound open rather than guessing.
     */
    fun clampSeekTargetMs(state: MprisPlayerState, targetMs: Long): Long {
        val duration = state.track?.durationMs
        // A null, zero or negative duration leaves only the lower bound. With a 210000 ms track,
        // 250000 becomes 210000 and -500 becomes 0.
        val upper = if (duration != null && duration > 0) duration else Long.MAX_VALUE
        return targetMs.coerceIn(0L, upper)
    }
}
