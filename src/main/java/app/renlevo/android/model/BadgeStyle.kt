/*
 * Two badge styles keyed by a stored raw string, with a toggle between them.
 */
package app.renlevo.android.model

enum class BadgeStyle(
    val raw: String,
    val displayName: String,
) {
    DETAILED("detailed", "Detailed"),
    SIMPLE("simple", "Simple");

    val opposite: BadgeStyle
        get() = if (this == DETAILED) SIMPLE else DETAILED

    companion object {
        fun fromRaw(value: String?): BadgeStyle {
            // Null or unmatched values, such as "compact", fall back to DETAILED.
            return entries.firstOrNull { it.raw == value } ?: DETAILED
        }
    }
}
