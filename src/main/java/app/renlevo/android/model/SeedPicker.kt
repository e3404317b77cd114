package app.renlevo.android.model

/**
 * Server-personalization fallback for Sonic Mix seeding.
 *
 * When a local seed is missing, this reads the player's own server listening
 * signals and turns them into two [TrackPicker.Seed]s:
 *   - an ARTIST seed: the user's most-frequent artist, with a representative song
 *   - a TRACK seed: the user's most-recently played song
 * Same preference hierarchy for both: local → recent plays → frequent.
 * A source that returns null is skipped, and a seed that stays unresolved is
 * null.
 */
object SeedPicker {

    data class Seeds(
        val artist: TrackPicker.Seed?,
        val artistSource: SeedSource,
        val track: TrackPicker.Seed?,
        val trackSource: SeedSource,
    ) {
        /**
         * Unresolved seeds are dropped, so the list holds 0 to 2 entries.
         */
        fun asList(): List<TrackPicker.Seed> = listOfNotNull(artist, track)
        /** Diagnostic line. */
        fun describe(): String = "sonic mix seeds: artist=${artistSource.wire} track=${trackSource.wire}"
    }

    /** Origin of a seed — drives the "sonic mix seeds" diagnostic. */
    enum class SeedSource(val wire: String) {
        LOCAL("local"),
        SERVER_PLAYS("server-plays"),
        SERVER_FREQUENT("server-frequent"),
        NONE("none"),
    }

    /**
     * Fetch server listening signals and turn them into (artist, track) Seeds.
     *
     * @param hasTrackSeed true to skip the server passes and return the local
     *   seeds as they are
     * @param recentPage loads the recent plays, or null
     * @param frequentPage loads the most-played album and its tracks, or null
     */
    suspend fun fetchSeeds(
        localArtistSeed: TrackPicker.Seed?,
        localTrackSeed: TrackPicker.Seed?,
        hasTrackSeed: Boolean,
        recentPage: suspend () -> List<Play>?,
        frequentPage: suspend () -> Pair<Album?, List<Track>>?,
    ): Seeds {
        var artist = localArtistSeed
        var artistSource = if (artist != null) SeedSource.LOCAL else SeedSource.NONE
        var track = localTrackSeed
        var trackSource = if (track != null) SeedSource.LOCAL else SeedSource.NONE
        var trackDone = track != null

        fun apply(p: Pick, source: SeedSource) {
            // The artist is filled only while still null, so an earlier source always wins over a
            // later one.
            if (artist == null) p.artist?.let { artist = toSeedSpec(it); artistSource = source }
            // Once a source supplies a track pick, trackDone stays true even if toSeedSpec returns
            // null for it, so a later source never replaces it.
            if (!trackDone) p.track?.let { track = toSeedSpec(it); trackSource = source; trackDone = true }
        }

        // With hasTrackSeed set, the local seeds come back unchanged, even when both are null, and
        // no server page is loaded.
        if ((artist != null && trackDone) || hasTrackSeed) {
            return Seeds(artist, artistSource, track, trackSource)
        }

        recentPage()?.let { apply(pickFromPlays(it), SeedSource.SERVER_PLAYS) }
        // Returning here means frequentPage is never called once both seeds are resolved.
        if (artist != null && trackDone) {
            return Seeds(artist, artistSource, track, trackSource)
        }

        frequentPage()?.let { (album, tracks) -> apply(pickFromFrequent(album, tracks), SeedSource.SERVER_FREQUENT) }

        return Seeds(artist, artistSource, track, trackSource)
    }

    /** Result of [pickFromPlays] / [pickFromFrequent]. */
    data class Pick(
        val artist: ArtistPick?,
        val track: TrackPick?,
    )

    data class ArtistPick(val id: String, val representativeSongId: String?, val name: String?)
    data class TrackPick(val id: String, val title: String, val artist: String?)
    data class Play(
        val songId: String,
        val artistId: String,
        val title: String,
        val artist: String,
        val playedAtMs: Long,
    )

    /**
     * Pick artist + track from recently-played plays. Most-recently-played song
     * wins as the TRACK; the most-frequent artistId wins as the ARTIST (ties go
     * to the most recently played), with its most-played song as representative.
     */
    fun pickFromPlays(plays: List<Play>): Pick {
        val latest = plays.filter { it.songId.isNotEmpty() }.maxWithOrNull(compareBy { it.playedAtMs })
        val track = latest?.let { TrackPick(it.songId, it.title, it.artist.takeIf { name -> name.isNotBlank() }) }

        val artistPlays = plays.filter { it.artistId.isNotEmpty() && it.songId.isNotEmpty() }
        val topArtistId = mostFrequentArtistId(artistPlays.map { it.artistId to it.playedAtMs })
            ?: return Pick(artist = null, track = track)
        val forTop = artistPlays.filter { it.artistId == topArtistId }
        /**
         * Reused for song ids, so the representative is the artist's most-played song, and ties go
         * to the most recent.
         */
        val rep = mostFrequentArtistId(forTop.map { it.songId to it.playedAtMs })
        /**
         * The name comes from the first play in list order that has a non-blank artist.
         */
        val name = forTop.firstOrNull { it.artist.isNotBlank() }?.artist
        val artist = ArtistPick(topArtistId, rep, name)

        return Pick(artist = artist, track = track)
    }

    /**
     * Pick an artist + track from the most-frequently-played album: the album's
     * artist, and its most-played track.
     */
    fun pickFromFrequent(topAlbum: Album?, tracks: List<Track>): Pick {
        val aid = topAlbum?.artistId?.takeIf { it.isNotEmpty() }
            ?: return Pick(artist = null, track = null)
        // A null playCount counts as 0. With an empty list there is no representative and no
        // track.
        val rep = tracks.maxByOrNull { it.playCount ?: 0 }
        val name = topAlbum.artist?.takeIf { it.isNotBlank() }
        val artist = ArtistPick(aid, rep?.id, name)
        val track = rep?.takeIf { it.title.isNotEmpty() }
            ?.let { TrackPick(it.id, it.title, it.artist?.takeIf { a -> a.isNotBlank() } ?: topAlbum.artist) }
        return Pick(artist = artist, track = track)
    }

    /**
     * Count ids and return the winner (most-frequent; tie → last-played).
     */
    fun mostFrequentArtistId(pairs: List<Pair<String, Long>>): String? {
        val counts = hashMapOf<String, Int>()
        val lastPlayed = hashMapOf<String, Long>()
        pairs.forEach { (aid, t) ->
            counts[aid] = (counts[aid] ?: 0) + 1
            // Long.MIN_VALUE makes the first time seen always replace the empty entry.
            lastPlayed[aid] = maxOf(lastPlayed[aid] ?: Long.MIN_VALUE, t)
        }
        // Ties on count go to the later last play, e.g. a@1, b@5, a@3, b@2 gives a=2 and b=2, and
        // b wins because 5 > 3.
        return counts.entries.maxWithOrNull(
            compareBy<Map.Entry<String, Int>> { it.value }.thenBy { lastPlayed[it.key] ?: Long.MIN_VALUE }
        )?.key
    }

    /** ArtistPick → [TrackPicker.Seed]. The name falls back to the artist id. */
    fun toSeedSpec(pick: ArtistPick): TrackPicker.Seed {
        val rep = pick.representativeSongId?.takeIf { it.isNotEmpty() }
        val name = pick.name ?: pick.id
        return TrackPicker.Seed(rep, pick.id, name, null)
    }

    /** TrackPick → [TrackPicker.Seed]; null when the title is empty. */
    fun toSeedSpec(pick: TrackPick): TrackPicker.Seed? {
        if (pick.title.isEmpty()) return null
        // Without an artist name, the title is passed in its place.
        return TrackPicker.trackSeed(pick.id, pick.artist ?: pick.title)
    }
}
