package app.renlevo.desktop.scenes

import app.renlevo.android.model.DirectoryEntry

/** A subfolder in the folder browser: the server's directory entry. */
typealias DirectoryFolder = DirectoryEntry
