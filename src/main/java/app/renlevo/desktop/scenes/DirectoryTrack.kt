package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** A song in the folder browser: the server's track. */
typealias DirectoryTrack = Track
