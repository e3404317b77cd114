package app.renlevo.desktop

private class ApplyMapJob(
    private val controller: AppController,
    private val text: String,
) {
    /**
     * The text is parsed first, and the resulting map goes to applyMap in one call.
     */
    suspend fun run() { controller.applyMap(parseLabelMap(text)) }
}

/** A map of names from [text]: a line each, `name = corrected name`; lines without both are skipped. */
internal fun parseLabelMap(text: String): Map<String, String> = text.lines().mapNotNull { line ->
    val from = line.substringBefore('=', "").trim()
    val to = line.substringAfter('=', "").trim()
    if (from.isEmpty() || to.isEmpty()) null else from to to
}.toMap()
