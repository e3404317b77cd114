package app.renlevo.android.model.offline

/** Phases of a library sync. */
enum class SyncPhase { CHECKING, ARTISTS, ALBUMS, SONGS, SAVING }
