package app.renlevo.android.api

/** The active client that [ClientHolder] keeps: the signed-in server's [SubsonicApi]. */
typealias ClientRef = SubsonicApi

/** The signed-in server's API, as the album page's similar songs ask it (`AlbumSimilarSongsMatcher`). */
typealias ServerApi = SubsonicApi
