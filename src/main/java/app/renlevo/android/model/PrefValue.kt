package app.renlevo.android.model

/**
 * A stored preference value in one of several shapes.
 */
sealed interface PrefValue {
    data class Text(val value: String) : PrefValue
    /**
     * An empty list is still a stored value, unlike Absent.
     */
    data class Texts(val value: List<String>) : PrefValue
    data class Num(val value: Double) : PrefValue
    data class Nums(val value: List<Double>) : PrefValue
    data class Bool(val value: Boolean) : PrefValue

    /** No value stored for this key. */
    data object Absent : PrefValue
}
