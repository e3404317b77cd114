package app.renlevo.desktop.scenes

/**
 * A health-report section: a [header] line, a [body] paragraph,
 * optional inline [links], and an optional [detail] block.
 */
private data class HealthSection(
    val header: String,
    val body: String,
    val links: List<Pair<String, String>> = emptyList(),
    val detail: String? = null,
)
