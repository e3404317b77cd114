package app.renlevo.android.model

/**
 * A tag value paired with a count of albums.
 */
data class AlbumTagValue(val value: String, val albumCount: Int)
