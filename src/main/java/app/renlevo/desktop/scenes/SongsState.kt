package app.renlevo.desktop.scenes

/** The songs table's state under the name its callers use. */
typealias SongsState = SongsTableState
