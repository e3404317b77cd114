/*
 * Holds a track index paired with a playback position in milliseconds.
 */
package app.renlevo.android.model

data class AlbumResumeStart(val index: Int, val positionMs: Long)
