package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.ImportLedger
import app.renlevo.android.model.historyimport.PlaylistToCreate

/**
 * Makes the first call with the FIRST group to obtain an id, then handles the
 * remaining groups one by one (a group that fails is skipped), and finally
 * records the playlist in the ledger and persists it. Returns `false`
 * (recording nothing) when the first call fails or yields no id.
 */
internal class ImportRunner(
    private val source: ImportSource,
    private val name: String,
    private val groups: List<List<String>>,
    private val ledger: ImportLedger,
    private val playlist: PlaylistToCreate,
    private val importer: HistoryImporter,
    private val key: String,
) {
    suspend fun run(): Boolean {
        // With no groups, createPlaylist still runs, receiving an empty list.
        val first = groups.firstOrNull().orEmpty()
        val id = try {
            source.createPlaylist(name, first)
        } catch (e: Exception) {
            null
        }
        // A failed or null resolve returns here, before the ledger is touched.
        if (id == null) return false
        for (group in groups.drop(1)) {
            try {
                source.addToPlaylist(id, group)
            } catch (e: Exception) {
                // A failed group is skipped.
            }
        }
        // This is recorded even if every later group failed, because only the first call decides
        // success.
        ledger.addPlaylist(playlist.ledgerKey)
        this.importer.persistLedgerFor(ledger, key)
        return true
    }
}
