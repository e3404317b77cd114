package app.renlevo.desktop.rockbox

/**
 * Live + final state of a syncback run.
 */
data class RockboxSyncbackProgress(
    val total: Int,
    val processed: Int = 0,
    val currentName: String = "",
    val finished: Boolean = false,
    val summary: String = "",
    val lines: List<String> = emptyList(),
    val submitted: Int = 0,
    val imported: Int = 0,
)
