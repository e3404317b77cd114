/*
 * Pairs a smart-playlist definition with the chip kinds its rules could not express.
 */
package app.renlevo.android.model

data class FavouriteChipSmartPlaylist(
    val definition: SmartPlaylist,
    val leftOut: List<ChipKind>,
) {
    enum class ChipKind { DOWNLOADED, MOOD }
}
