/*
 * Bundles three shelf lists of offline home groups.
 */
package app.renlevo.desktop.scenes

data class OfflineSavedShelves(
  val recentlyAdded: List<OfflineHomeGroup>,
  val favourites: List<OfflineHomeGroup>,
  val recentlyPlayed: List<OfflineHomeGroup>,
) {
  companion object {
    /**
     * Shared instance whose three lists are all empty.
     */
    val empty = OfflineSavedShelves(emptyList(), emptyList(), emptyList())
  }
}
