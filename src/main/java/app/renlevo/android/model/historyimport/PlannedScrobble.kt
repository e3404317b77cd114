/*
 * Immutable value tying a song id to a millisecond time and ledger key; equality compares all
 * three.
 */
package app.renlevo.android.model.historyimport

data class PlannedScrobble(val songId: String, val timeMilliseconds: Long, val ledgerKey: String)
