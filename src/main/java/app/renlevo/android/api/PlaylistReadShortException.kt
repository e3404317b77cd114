package app.renlevo.android.api

/** A flag playlist read back fewer songs than the server counts, so the positions to remove are unknown. */
class PlaylistReadShortException(val playlistId: String) : Exception("playlist $playlistId read short; song positions unknown")
