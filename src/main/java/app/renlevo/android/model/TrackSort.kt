package app.renlevo.android.model

/** The order of a playlist's songs, as its page sorts them and the settings keep it. */
typealias TrackSort = SortOrder
