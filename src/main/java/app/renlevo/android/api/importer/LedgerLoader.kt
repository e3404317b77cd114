package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.ImportLedger

/** Loads the ledger stored under [key] for an import. */
internal class LedgerLoader(private val importer: HistoryImporter, private val key: String) {
    /**
     * One suspend read from the store for [key]. Nothing is cached here.
     */
    suspend fun run(): ImportLedger = importer.ledgerStore.load(key)
}
