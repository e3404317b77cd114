package app.renlevo.android.model

/** The server's album list orders; the same enum as [AlbumSortType]. */
typealias AlbumSortMode = AlbumSortType
