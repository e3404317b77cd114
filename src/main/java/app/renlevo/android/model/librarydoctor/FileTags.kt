/*
 * Holds the tags read from one audio file, with picture count, cover fingerprint and MIME type,
 * the raw release date atom and modification time. getTag and releaseDateAtom pass stored text
 * through TagText.trimToNull before returning it.
 */
package app.renlevo.android.model.librarydoctor

data class FileTags(
    val trackId: String,
    val relativePath: String,
    val format: AudioFormat,
    val tags: Map<AudioTagField, String?>,
    val pictureCount: Int,
    val coverFingerprint: String?,
    val coverMimeType: String?,
    val releaseDateAtomAsRead: String?,
    val modifiedMillis: Long?,
) {
    /** Release date atom, only for M4A files. */
    val releaseDateAtom: String?
        get() = if (format == AudioFormat.M4A) TagText.trimToNull(releaseDateAtomAsRead) else null

    /**
     * A missing key and a stored null both reach TagText.trimToNull as null.
     */
    fun getTag(tag: AudioTagField): String? = TagText.trimToNull(tags[tag])

    /**
     * Shows the raw releaseDateAtomAsRead, not the M4A-filtered releaseDateAtom.
     */
    override fun toString(): String =
        "LibraryDoctorFileTags(trackId=$trackId, relativePath=$relativePath, format=$format, tags=$tags, " +
            "pictureCount=$pictureCount, coverFingerprint=$coverFingerprint, coverMimeType=$coverMimeType, " +
            "releaseDateAtomAsRead=$releaseDateAtomAsRead, modifiedMillis=$modifiedMillis)"
}
