/*
 * Compares an old and a new snapshot of playback inputs field by field and reports each kind of
 * change as a ChangeKind, with the four preference flags folded into one kind.
 */
package app.renlevo.android.model

/**
 * Pure diff between two [Inputs] snapshots.
 */
object ChangeDetector2 {
    data class Inputs(
        val qualityKey: Any?,
        val networkKind: NetworkKind,
        val activeBaseUrl: String?,
        val preferDownloads: Boolean,
        val preferDownloadsAwayFromHome: Boolean,
        val offlineOnly: Boolean,
        val directPlayback: Boolean,
        val localFilesInWindow: Set<String>,
    )

    fun diff(old: Inputs?, new: Inputs): Set<ChangeKind> {
        /**
         * With no earlier snapshot there is nothing to compare against, so the first call reports
         * no changes.
         */
        if (old == null) {
            return emptySet()
        }
        /**
         * Insertion-ordered, so kinds come out in check order; a quality and network change
         * together yield QUALITY then NETWORK_CLASS.
         */
        val out = linkedSetOf<ChangeKind>()
        if (old.qualityKey != new.qualityKey) {
            out += ChangeKind.QUALITY
        }
        if (old.networkKind != new.networkKind) {
            out += ChangeKind.NETWORK_CLASS
        }
        if (old.activeBaseUrl != new.activeBaseUrl) {
            out += ChangeKind.SERVER_ADDRESS
        }
        /**
         * Set equality ignores order, so only added or removed file entries count.
         */
        if (old.localFilesInWindow != new.localFilesInWindow) {
            out += ChangeKind.DOWNLOADS
        }
        val prefsDiffer = old.preferDownloads != new.preferDownloads ||
            old.preferDownloadsAwayFromHome != new.preferDownloadsAwayFromHome ||
            old.offlineOnly != new.offlineOnly ||
            old.directPlayback != new.directPlayback
        if (prefsDiffer) {
            out += ChangeKind.PLAYBACK_PREFERENCE
        }
        return out
    }

    enum class ChangeKind { QUALITY, NETWORK_CLASS, SERVER_ADDRESS, DOWNLOADS, PLAYBACK_PREFERENCE }
}
