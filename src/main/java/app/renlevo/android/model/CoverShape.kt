package app.renlevo.android.model

/** How cover art sits in its frame: square, or filling it edge to edge (the settings' "squared" and "filled"). */
enum class CoverShape(val raw: String) {
    SQUARED("squared"),
    FILLED("filled"),
    ;

    companion object {
        val default = SQUARED

        /** The stored setting's shape; a missing or unknown value is [default]. */
        fun fromStoredValue(value: String?): CoverShape = entries.firstOrNull { it.raw == value } ?: default
    }
}
