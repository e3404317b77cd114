/*
 * Result of probing one file: tags read, not found, unreadable with a reason, or an unsupported
 * extension with an optional format name.
 */
package app.renlevo.android.model.librarydoctor

sealed class ProbeResult {
    data class Read(val file: FileTags) : ProbeResult()
    data object NotFound : ProbeResult()
    data class Unreadable(val reason: String) : ProbeResult()
    data class Unsupported(
        val fileExtension: String,
        val formatName: String? = null,
    ) : ProbeResult()
}
