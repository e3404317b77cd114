package app.renlevo.android.model.librarydoctor

/** The record of a replaced `.lrc`: a [LyricsFileRecord] with the contents it replaced. */
typealias LyricsWriteRecord = LyricsFileRecord
