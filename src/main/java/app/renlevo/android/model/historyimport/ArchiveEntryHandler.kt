package app.renlevo.android.model.historyimport

import java.io.InputStream

/**
 * Callback the scanner + zip reader use so matched entries stream directly
 * into the source without buffering. Each [readEntry] receives an already-
 * prefiltered entry; retaining the stream past return is illegal.
 */
interface ArchiveEntryHandler {
    /** True when [entryName] (leaf, no path) should be opened + fed via
     *  [readEntry]. Checked *before* the stream opens. */
    fun accepts(entryName: String): Boolean

    /** Quiet prefilter — return true to silently drop the entry. */
    fun shouldSkip(entryName: String): Boolean = false

    /** Fired when [shouldSkip] drops an entry. */
    fun onSkipped(entryName: String) {}

    /** Read one prefiltered entry. */
    fun readEntry(entryName: String, stream: InputStream)
}
