package app.renlevo.android.api

/** The server's client under the name the playlist loaders by id (desktop/LoadTracksById) give it. */
typealias NavidromeApi = SubsonicApi
