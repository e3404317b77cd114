package app.renlevo.desktop.scenes

/** A play the server recorded, as the Up Next panel lists it. */
typealias ScrobbleEntry = HistoryPlay
