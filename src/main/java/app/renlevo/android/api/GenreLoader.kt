package app.renlevo.android.api

import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.Genre

/**
 * Derives the genre list from the albums of [genreNames], paging the api's album list
 * sorted alphabetically by name. With no genre names, the api's own genre list is returned.
 *
 * @param pageSize the number of albums requested per page
 */
suspend fun loadGenres(
    api: SubsonicApi,
    genreNames: Collection<String>,
    pageSize: Int = 500,
): List<Genre> = GenreAggregator.aggregateGenres(
    genreNames = genreNames,
    pageSize = pageSize,
    emptyFallback = { api.loadGenres() },
    fetchPage = { offset, size, genres ->
        api.getAlbumList(
            type = AlbumSortType.ALPHABETICAL_BY_NAME,
            size = size,
            offset = offset,
            folderIds = genres.orEmpty(),
        )
    }
)
