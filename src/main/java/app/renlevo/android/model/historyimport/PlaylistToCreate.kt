/*
 * Immutable value holding a playlist name, its song ids in list order, and a ledger key.
 */
package app.renlevo.android.model.historyimport

data class PlaylistToCreate(val name: String, val songIds: List<String>, val ledgerKey: String)
