package app.renlevo.android.model

/**
 * Cleanup for string lists: trims entries and drops blank and "None" ones.
 */
object StringListCleaner {
    fun cleanNames(values: List<String>): List<String> =
        values
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "None" }

    /**
     * Returns null, not an empty string, when nothing is left.
     */
    fun joinNames(values: List<String>): String? =
        cleanNames(values).takeIf { it.isNotEmpty() }?.joinToString(", ")

    /**
     * "Rock, None" counts as one name.
     */
    fun hasMultipleNames(values: List<String>): Boolean =
        cleanNames(values).size > 1
}
