package app.renlevo.android.model

/**
 * How a page's header artwork sits: a square card on the background, or filling the top (the
 * settings' "squared" and "filled").
 */
enum class CoverShape(val raw: String) {
    SQUARED("squared"),
    FILLED("filled");

    companion object {
        val default = SQUARED

        fun defaultValue(): CoverShape = default

        /** The stored setting's shape; a missing or unknown value is [default]. */
        fun fromStoredValue(value: String?): CoverShape = entries.firstOrNull { it.raw == value } ?: default
    }
}
