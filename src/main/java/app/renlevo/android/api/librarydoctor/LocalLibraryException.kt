package app.renlevo.android.api.librarydoctor

/** Thrown when the library answers from this device rather than from a server. */
class LocalLibraryException : Exception("The library answers from this device, not the server.")
