/*
 * Wraps an optional SubsonicApi and DesktopViewModel as a suspend function from id to Track, plus
 * album and title/artist lookups; each method force-unwraps the field it needs.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class LibraryTrackLookup(
    private val api: SubsonicApi?,
    private val owner: DesktopViewModel?,
) : suspend (String) -> Track? {
    /**
     * This constructor leaves owner null, so the two-argument invoke throws when called on the
     * result.
     */
    constructor(api: SubsonicApi) : this(api, null)
    constructor(owner: DesktopViewModel, api: SubsonicApi?) : this(api, owner)

    suspend fun fetchTracks(query: String): List<Track> = api!!.getAlbumWithSongs(query).second

    override suspend fun invoke(id: String): Track? = api!!.loadTrack(id)

    suspend operator fun invoke(title: String, artist: String): Track? =
        owner!!.lookupTrack(api, title, artist)
}
