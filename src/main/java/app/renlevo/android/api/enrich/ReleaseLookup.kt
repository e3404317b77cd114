/*
 * Suspending contract: nullable artist id lookup by name, raw artist search text, release group
 * listing.
 */
package app.renlevo.android.api.enrich

interface ReleaseLookup {
    suspend fun lookupArtistMbid(name: String): String?
    suspend fun searchArtistsJson(artist: String): String
    suspend fun fetchReleaseGroups(artistMbid: String): List<ReleaseGroupEntry>
}
