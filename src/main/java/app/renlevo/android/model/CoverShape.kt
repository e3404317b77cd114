package app.renlevo.android.model

/**
 * How a page's header artwork sits: a square card on the background, or filling the top (the
 * settings' "squared" and "filled").
 */
enum class CoverShape(val raw: String, val label: String) {
    SQUARED("squared", "Squared"),
    FILLED("filled", "Filled");

    /** The cover fills the top of the page edge to edge. */
    val isFilled: Boolean get() = this == FILLED

    companion object {
        val default = SQUARED

        fun defaultValue(): CoverShape = default

        /** The stored setting's shape; a missing or unknown value is [default]. */
        fun fromStoredValue(value: String?): CoverShape = entries.firstOrNull { it.raw == value } ?: default
    }
}
