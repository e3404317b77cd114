/*
 * Holds the optional favourite filter chips, where null or false means off. isEmpty is true only
 * when no chip is set.
 */
package app.renlevo.android.model

data class FavouriteChipSet(
    val genre: String? = null,
    val decade: Int? = null,
    val downloaded: Boolean = false,
    val addedThisMonth: Boolean = false,
    val mood: String? = null,
) {
    val isEmpty: Boolean
        get() = genre == null && decade == null && !downloaded &&
            !addedThisMonth && mood == null

    companion object
}
