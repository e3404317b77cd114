package app.renlevo.android.api.librarydoctor

/**
 * Finds, for an audio file's path, its place relative to its folder and the
 * names in that folder.
 */
interface LibraryDoctorLocator {
    /**
     * Where the audio file at path sits, and its folder's entries.
     */
    fun locate(path: String?): LibraryDoctorLyricsLocatedFile?
}
