package app.renlevo.android.api

/** Thrown when the server answers `createPlaylist` without an id. */
class MissingPlaylistIdException : Exception("createPlaylist answered without an id")
