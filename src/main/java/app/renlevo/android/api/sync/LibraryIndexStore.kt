package app.renlevo.android.api.sync

/** The local library index that [LibraryRepository] reads: the SQLite snapshot [EventReporter] keeps. */
typealias LibraryIndexStore = EventReporter
