/*
 * Lists the two layouts for the lyrics and queue panel, each with a stored string and text shown
 * to the user; the companion turns a stored string back into an entry.
 */
package app.renlevo.desktop.data

enum class LyricsLayout(
    val storedValue: String,
    val displayName: String,
    val explanation: String,
) {
    FLOATING(
        storedValue = "floating",
        displayName = "Floating card",
        explanation = "The lyrics and queue float over the content, like a card.",
    ),
    DOCKED(
        storedValue = "docked",
        displayName = "Docked column",
        explanation = "The lyrics and queue take their own column, and the content makes room for them.",
    );

    companion object {
        fun fromStoredValue(value: String?): LyricsLayout {
            // A null, unknown or differently cased value falls back to FLOATING, so a missing or
            // stale setting still gives a layout.
            return entries.firstOrNull { it.storedValue == value } ?: FLOATING
        }
    }
}
