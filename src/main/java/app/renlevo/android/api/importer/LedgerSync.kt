/*
 * Adds a suspending HistoryImporter extension that passes a ledger and profile name straight to
 * its snapshot call, with no other work.
 */
package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.ImportLedger

import kotlinx.coroutines.CoroutineScope

/**
 * Hands [ledger] and [profileName] to [HistoryImporter.snapshotLedgerIfNeeded].
 */
internal suspend fun HistoryImporter.runLedgerSyncTail(scope: CoroutineScope, ledger: ImportLedger, profileName: String) {
    // Runs in the caller's coroutine; nothing is launched in the given scope.
    snapshotLedgerIfNeeded(ledger, profileName)
}
