package app.renlevo.desktop.data

import androidx.compose.runtime.staticCompositionLocalOf

/** Composition local exposing the library-sync host, or null when none is provided. */
val LocalLibrarySync = staticCompositionLocalOf<LibrarySyncController?> { null }
