package app.renlevo.android.api.librarydoctor

/** One `/api/song` row: the song id, its path as the server stores it, and its lyrics. */
data class TrackInfo(val songId: String, val filePath: String, val json: String)
