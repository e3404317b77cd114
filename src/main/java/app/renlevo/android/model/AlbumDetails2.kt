package app.renlevo.android.model

/** A named enrichment service; the same enum as [AlbumDetails]. */
typealias AlbumDetails2 = AlbumDetails
