package app.renlevo.android.api

/** The active client that [ClientHolder] keeps: the signed-in server's [SubsonicApi]. */
typealias ClientRef = SubsonicApi
