package app.renlevo.desktop.player

/** A second player opened beside the main one, for crossfades and previews. */
typealias PlaybackBackend = PlaybackEngine.PlaybackBackend
