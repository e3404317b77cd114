package app.renlevo.android.api

/** Thrown when the read of the lyric flag playlist [playlistId] came back short, so the
 *  positions of its entries are unknown. */
class LyricFlagPositionsException(private val playlistId: String) :
    Exception("Lyric flag playlist $playlistId read short, positions unknown")
