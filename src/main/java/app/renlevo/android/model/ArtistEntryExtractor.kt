package app.renlevo.android.model

object ArtistEntryExtractor {
    /**
     * Artist entries for the currently-playing track, deduplicated by id in creditLine order,
     * skipping credits with an empty id or a blank name.
     */
    fun getDistinctArtists(track: Track?): List<NowPlayingArtistEntry> {
        if (track == null) return emptyList()
        val seen = HashSet<String>()
        val result = ArrayList<NowPlayingArtistEntry>()
        track.creditLine.forEach { credit ->
            val id = credit.id
            if (id.isNullOrEmpty()) return@forEach
            if (credit.name.isBlank()) return@forEach
            // add returns false for an id already seen, so the first credit's name for each id is
            // kept.
            if (seen.add(id)) {
                result.add(NowPlayingArtistEntry(id = id, name = credit.name))
            }
        }
        return result
    }
}
