package app.renlevo.android.model

/**
 * Pure rules for the now-playing list.
 */
object NowPlayingRules {

    /**
     * more is the count of rows left out of shown; it is 0 whenever shown holds every entry.
     */
    data class Rows(val shown: List<NowPlayingEntry>, val more: Int)

    /** The OS family of a device (Apple, Android, Linux, Windows). */
    enum class OsFamily { APPLE, ANDROID, LINUX, WINDOWS, UNKNOWN }

    /** A concrete device platform, derived from its client string. */
    enum class Platform(private val displayName: String?) {
        IPHONE("iPhone"), IPAD("iPad"), MAC("Mac"), APPLE_TV("Apple TV"), WATCH("Apple Watch"),
        ANDROID("Android"), LINUX("Linux"), WINDOWS("Windows"), UNKNOWN(null);

        /**
         * The five Apple platforms; toOsFamily maps exactly these to APPLE.
         */
        val isApple: Boolean
            get() = this == IPHONE || this == IPAD || this == MAC || this == APPLE_TV || this == WATCH
    }

    /** The pickup queue opened on tap + the index to start at. @see pickup */
    data class Pickup(val tracks: List<Track>, val index: Int, val positionMs: Long)

    /**
     * A null playerName never matches ignoredDevice. A null username admits every user, and the
     * name match ignores case.
     */
    fun isEligible(entry: NowPlayingEntry, ignoredDevice: String, username: String?): Boolean {
        if (entry.playerName != null && entry.playerName == ignoredDevice) return false
        if (username != null && !entry.username.equals(username, ignoreCase = true)) return false
        // Entries older than 15 minutes are dropped.
        if (entry.minutesAgo > 15) return false
        /**
         * Exactly 15 minutes still passes the check above. Any casing of "stopped" is dropped.
         */
        if (entry.state.equals("stopped", ignoreCase = true)) return false
        return true
    }

    /** playing before paused, recency asc, player name, then track id as the final tiebreak. */
    fun filterAndSort(
        entries: List<NowPlayingEntry>,
        ignoredDevice: String,
        username: String?,
    ): List<NowPlayingEntry> = dedupe(entries.filter { isEligible(it, ignoredDevice, username) })
        .sortedWith(
            compareBy<NowPlayingEntry>({ isPaused(it) }, { it.minutesAgo })
                .thenComparing(Comparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.playerName ?: "", b.playerName ?: "") })
                .thenComparing { it.track.id },
        )

    /**
     * Collapse entries that share a (username, player) key into one row. A kept
     * paused row is replaced by a later entry that is not paused. Entries without
     * a player name are always kept.
     */
    fun dedupe(entries: List<NowPlayingEntry>): List<NowPlayingEntry> {
        // Maps each key to its slot in kept, so a replacement keeps the first occurrence's
        // position.
        val keyToIndex = mutableMapOf<String, Int>()
        val kept = mutableListOf<NowPlayingEntry>()
        for (e in entries) {
            val player = e.playerName
            if (player == null) {
                kept.add(e)
                continue
            }
            // Only the username is lowercased: "Ann|Car" and "ann|Car" collapse, "ann|car" stays
            // separate. A null username keys like an empty one.
            val key = "${e.username.orEmpty().lowercase()}|$player"
            val existingIndex = keyToIndex[key]
            // Among entries with the same key, the first wins unless it is paused and a later one
            // is not.
            if (existingIndex == null) {
                keyToIndex[key] = kept.size
                kept.add(e)
            } else if (isPaused(kept[existingIndex]) && !isPaused(e)) {
                // Prefer the entry that is not paused.
                kept[existingIndex] = e
            }
        }
        return kept
    }

    /**
     * Only "paused" counts, in any casing. Every other state sorts with the playing rows.
     */
    fun isPaused(entry: NowPlayingEntry): Boolean = entry.state.equals("paused", ignoreCase = true)

    /** Drops entries whose key is suppressed or that ConsumptionChecker flags for their consumption record. */
    fun excludeSuppressed(
        entries: List<NowPlayingEntry>,
        suppressedKeys: Set<String>,
        consumptions: Map<String, ConsumptionChecker.Consumption>,
        nowMillis: Long,
    ): List<NowPlayingEntry> = entries.filter { e ->
        val key = dedupeKey(e)
        // Both checks use dedupeKey (player and track), not the username key used by dedupe.
        key !in suppressedKeys &&
            !ConsumptionChecker.isResumable(consumptions[key], e.positionMs, nowMillis)
    }

    /**
     * A missing player name becomes "?", so nameless entries for track 42 all share "?|42".
     */
    fun dedupeKey(e: NowPlayingEntry): String = "${e.playerName ?: "?"}|${e.track.id}"

    /** collapsed shows the top 3; expanded shows all, and `more` counts the hidden rows. */
    fun toRows(entries: List<NowPlayingEntry>, expanded: Boolean): Rows {
        val limit = 3
        // For example, 5 entries collapsed give 3 shown and more = 2. With 3 or fewer, more is 0.
        return if (expanded || entries.size <= limit) Rows(entries, 0)
        else Rows(entries.take(limit), entries.size - limit)
    }

    /**
     * Derive the concrete platform from a device string by matching name tokens.
     * Most-specific tokens first — iPhone before Mac.
     */
    fun detectPlatform(text: String?): Platform {
        if (text == null) return Platform.UNKNOWN
        val t = text.lowercase()
        if (t.isEmpty()) return Platform.UNKNOWN
        // Order matters: "watch" beats "iphone", and "mac" is tested last, so "iPhone on Mac"
        // gives IPHONE.
        return when {
            "apple tv" in t || "appletv" in t || "tvos" in t -> Platform.APPLE_TV
            "watch" in t -> Platform.WATCH
            "iphone" in t -> Platform.IPHONE
            "ipad" in t -> Platform.IPAD
            "android" in t -> Platform.ANDROID
            "linux" in t -> Platform.LINUX
            "windows" in t -> Platform.WINDOWS
            "mac" in t -> Platform.MAC
            else -> Platform.UNKNOWN
        }
    }

    /** The OS family of a device, derived from its platform. */
    fun toOsFamily(text: String?): OsFamily = when (detectPlatform(text)) {
        Platform.ANDROID -> OsFamily.ANDROID
        Platform.LINUX -> OsFamily.LINUX
        Platform.WINDOWS -> OsFamily.WINDOWS
        else -> if (detectPlatform(text).isApple) OsFamily.APPLE else OsFamily.UNKNOWN
    }

    /** Is this entry actually playing? "playing"/null are; "paused" is not. */
    fun isPlaying(state: String?): Boolean = state == null || state.equals("playing", ignoreCase = true)

    /**
     * Where in its runtime a track is, as 0…1: the position advanced by
     * time-since-emit while playing, over durationMs.
     * Null when there is no position or no positive duration.
     */
    fun progressFraction(
        positionMs: Long?,
        durationMs: Long?,
        state: String?,
        emittedAtMs: Long,
        nowMs: Long,
    ): Float? {
        // A zero or negative duration returns null rather than dividing by it.
        if (positionMs == null || durationMs == null || durationMs <= 0) return null
        // Time only advances while playing, and a negative gap counts as 0. Example: position
        // 30000 and 5000 ms since emit over 60000 gives about 0.58.
        val elapsed = if (isPlaying(state)) maxOf(0L, nowMs - emittedAtMs) else 0L
        return ((positionMs + elapsed).toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Tap-to-play a list row: open the saved queue when it has the tapped track,
     * else treat the track as standalone. The position comes from PositionEstimator.
     */
    fun pickup(
        entry: NowPlayingEntry,
        saved: SavedQueue?,
        positionSeedMs: Long = System.currentTimeMillis(),
    ): Pickup {
        // Estimated before the queue checks, so standalone pickups get the same position.
        val broadcastMs = PositionEstimator.estimatePosition(entry, saved, positionSeedMs)
        val tracks = saved?.entries.orEmpty()
        // An empty or absent queue becomes a one-track queue starting at 0.
        if (tracks.isEmpty()) return Pickup(listOf(entry.track), 0, broadcastMs)
        // With a duplicated track id, the first occurrence is taken.
        val index = tracks.indexOfFirst { it.id == entry.track.id }
        if (index < 0) return Pickup(listOf(entry.track), 0, broadcastMs)
        // A missing or unknown currentId counts as index 0.
        val currentIndex = saved?.currentId?.let { idx ->
            tracks.indexOfFirst { it.id == idx }.takeIf { it >= 0 }
        } ?: 0
        // The tapped row is the queue's current entry: start there.
        // Otherwise start at the tapped occurrence.
        return if (index == currentIndex) {
            Pickup(tracks, currentIndex, broadcastMs)
        } else {
            Pickup(tracks, index, broadcastMs)
        }
    }
}
