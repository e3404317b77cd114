package app.renlevo.android.api.librarydoctor

/** The library source is stopped for now; the scan is put off rather than failed. */
class LocalLibraryDeferException : Exception("The library is not available right now")
