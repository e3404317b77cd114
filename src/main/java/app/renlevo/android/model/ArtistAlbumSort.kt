package app.renlevo.android.model

/** The artist page's album order: AlbumSortOrder (Newest First, Oldest First, Alphabetical). */
typealias ArtistAlbumSort = AlbumSortOrder

/** The orders the artist page's sort button steps through (AlbumSortOrder's YEAR and ALPHABETICAL are the album lists'). */
val artistAlbumSorts: List<ArtistAlbumSort> = listOf(AlbumSortOrder.YEAR_NEWEST, AlbumSortOrder.YEAR_OLDEST, AlbumSortOrder.NAME)
