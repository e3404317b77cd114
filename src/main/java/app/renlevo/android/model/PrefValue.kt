package app.renlevo.android.model

/**
 * A stored preference value in one of several shapes.
 */
sealed interface PrefValue {
    data class TextValue(val value: String) : PrefValue
    /**
     * An empty list is still a stored value, unlike Absent.
     */
    data class TextsValue(val value: List<String>) : PrefValue
    data class NumValue(val value: Double) : PrefValue
    data class NumsValue(val value: List<Double>) : PrefValue
    data class BoolValue(val value: Boolean) : PrefValue

    /** No value stored for this key. */
    data object Absent : PrefValue
}
