/*
 * Reads a library file's bytes by relative path, or gives null.
 */
package app.renlevo.android.api.librarydoctor

interface FileBytesSource : LibraryDoctorLocator {
    fun readFileBytes(relativePath: String): ByteArray?
}
