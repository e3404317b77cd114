package app.renlevo.desktop.scenes

import app.renlevo.android.model.LibraryFilter

/** The search filter strip's groups are the search scopes. */
typealias SearchFilterGroup = LibraryFilter

val LibraryFilter.label: String get() = filterLabel()
