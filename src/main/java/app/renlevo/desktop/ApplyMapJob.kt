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
