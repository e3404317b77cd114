package app.renlevo.android.model

/** The sort of an album list kept to one genre or one label (`ScopedSortForwarder`): [SortMode2], stored by its [SortMode2.label]. */
typealias ScopedAlbumSort = SortMode2
