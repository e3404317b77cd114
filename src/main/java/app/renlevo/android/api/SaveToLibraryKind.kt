package app.renlevo.android.api

/** What Save to Library saves: a song, an album or an artist's albums ([MediaKind], which [resolve] takes). */
typealias SaveToLibraryKind = MediaKind
