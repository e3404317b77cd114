package app.renlevo.android.model

/** The [items] of an album that a view keeps to (such as the ones on this device), and whether that keeping is on. */
data class AlbumGroup<T>(val items: List<T>, val isActive: Boolean)
