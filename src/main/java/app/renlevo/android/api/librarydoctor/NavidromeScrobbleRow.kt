package app.renlevo.android.api.librarydoctor

/** A scrobble: the song id and its submission time. */
data class NavidromeScrobbleRow(val songId: String, val submissionTime: Long)
