package app.renlevo.android.api.stats

/**
 * The at-most-three sections a stats screen should render — top artists,
 * top albums, top songs, in that order — dropping any that came back empty.
 * The three sections are passed in as opaque tags.
 */
fun <T> ServerPlayStats.nonEmptySections(
    artists: T,
    albums: T,
    songs: T,
): List<Pair<T, List<ServerPlayStatsEntry>>> =
    listOf(
        artists to topArtists,
        albums to topAlbums,
        songs to topSongs,
    ).filter { (_, entries) -> entries.isNotEmpty() }
