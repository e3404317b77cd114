/*
 * Pairs a track with the moment it was played, stored as a Long.
 */
package app.renlevo.android.model

data class PlayHistoryMixPlay(val track: Track, val playedAtMs: Long)
