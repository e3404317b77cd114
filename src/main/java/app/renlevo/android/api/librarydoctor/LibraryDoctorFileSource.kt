package app.renlevo.android.api.librarydoctor

/**
 * A filesystem Library Doctor can list and read, on top of locating
 * lyrics files.
 */
interface LibraryDoctorFileSource : LibraryDoctorLocator {
    /** Names of the entries in the folder at [path]. */
    fun listFiles(path: String): List<String>?

    /** The bytes of the file at [path]. */
    fun readFile(path: String): ByteArray?
}
