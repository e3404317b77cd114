/*
 * Immutable value pairing a song id with a play time in milliseconds; equality compares both
 * fields.
 */
package app.renlevo.android.model.historyimport

data class ServerPlayStamp(val songId: String, val playedAtMs: Long)
