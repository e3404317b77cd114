/*
 * Picks one seed artist from a name, an optional ID and a credit list, and returns null when
 * nothing usable exists or the pick is "Various Artists".
 */
package app.renlevo.android.model

object SeedResolver {
    data class Seed(val name: String, val id: String?)

    fun resolveSeed(name: String?, artistId: String?, credits: List<ArtistCredit>): Seed? {
        val seed = findSeed(name, artistId, credits) ?: return null
        if (isVariousArtists(seed.name)) return null
        return seed
    }

    fun seedFromAlbum(album: Album): Seed? = resolveSeed(album.artist, album.artistId, album.credits)

    fun isVariousArtists(name: String): Boolean = name.trim().equals("Various Artists", ignoreCase = true)

    private fun findSeed(name: String?, artistId: String?, credits: List<ArtistCredit>): Seed? {
        // A credit whose ID equals artistId wins over earlier credits; otherwise the first
        // non-blank credit wins, then the trimmed plain name.
        if (artistId != null) {
            val byId = credits.find { it.id == artistId }
            if (byId != null && byId.name.isNotBlank()) return Seed(byId.name, artistId)
        }

        val first = credits.find { it.name.isNotBlank() }
        if (first != null) return Seed(first.name, first.id)

        if (name != null && name.trim().isNotEmpty()) return Seed(name.trim(), artistId)

        return null
    }
}
