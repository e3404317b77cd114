package app.renlevo.android.api.enrich

/** Last.fm user metadata: scrobble count and the "member since" year, if known. */
data class LastFmUserInfo(val scrobbles: Long, val sinceYear: Int?)
