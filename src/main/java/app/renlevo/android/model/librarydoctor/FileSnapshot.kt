package app.renlevo.android.model.librarydoctor

/** The record of a written file as a restore checks it: a [LyricsFileRecord]. */
typealias FileSnapshot = LyricsFileRecord
