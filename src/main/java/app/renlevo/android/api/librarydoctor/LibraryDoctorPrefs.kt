/*
 * Builds namespaced preference keys and parses stored flags; only exact "true" counts as true,
 * anything else or null gives false.
 */
package app.renlevo.android.api.librarydoctor

object LibraryDoctorPrefs {
    fun parseFlag(raw: String?): Boolean = raw?.toBooleanStrictOrNull() ?: false
    fun skippedKey(code: String): String = "renlevo.libraryDoctor.skipped.$code"
    fun ignoredAlbumKey(id: String): String = "renlevo.libraryDoctor.ignoredAlbums.$id"
    fun ignoredArtistKey(id: String): String = "renlevo.libraryDoctor.ignoredArtists.$id"
}
