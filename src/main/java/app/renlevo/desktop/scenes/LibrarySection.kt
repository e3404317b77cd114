package app.renlevo.desktop.scenes

/** The two top-level library sections. */
enum class LibrarySection(val title: String) { ALBUMS("Albums"), TRACKS("Tracks") }
