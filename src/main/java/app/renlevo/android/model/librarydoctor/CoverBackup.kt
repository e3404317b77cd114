package app.renlevo.android.model.librarydoctor

/** The record of a created cover file: the same record as a written `.lrc`. */
typealias CoverBackup = LyricsFileRecord
