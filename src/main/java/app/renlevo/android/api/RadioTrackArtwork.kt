package app.renlevo.android.api

/**
 * Resolved artwork for a radio track: the image URL and, when known, the
 * cover-art id.
 */
data class RadioTrackArtwork(val url: String, val coverArtId: String?)
