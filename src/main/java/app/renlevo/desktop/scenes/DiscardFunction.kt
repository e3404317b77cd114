package app.renlevo.desktop.scenes

import app.renlevo.android.model.NowPlayingEntry

/** Maps every entry to null. */
private val DISCARD_IMPORT_ONE: (NowPlayingEntry) -> Nothing? = { _ -> null }
