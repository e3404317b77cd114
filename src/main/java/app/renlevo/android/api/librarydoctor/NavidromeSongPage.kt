package app.renlevo.android.api.librarydoctor

/** One page of song rows plus the number of rows the server sent (`rowsSent`). */
data class NavidromeSongPage(val rows: List<TrackInfo>, val rowsSent: Int)
