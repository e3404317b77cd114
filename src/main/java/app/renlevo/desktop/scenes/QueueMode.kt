package app.renlevo.desktop.scenes

/**
 * Where a library-browser tap should drop the resolved track: the
 * queue, right after the current track, or a playlist.
 */
enum class QueueMode { QUEUE, PLAY_NEXT, PLAYLIST }
