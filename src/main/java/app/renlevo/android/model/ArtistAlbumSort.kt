package app.renlevo.android.model

/** The artist page's album order: AlbumSortOrder (Newest First, Oldest First, Alphabetical). */
typealias ArtistAlbumSort = AlbumSortOrder
