package app.renlevo.android.model

/**
 * Toggle-membership helper: each call adds the item to the list if it isn't
 * already there, or removes it if it is.
 */
object StringListToggle {

    /**
     * Returns a new list. Removal drops every copy of the value, and an added value goes at the
     * end.
     */
    fun toggleItem(value: String, currentList: List<String>): List<String> =
        if (currentList.contains(value)) currentList.filter { it != value }
        else currentList + value
}
