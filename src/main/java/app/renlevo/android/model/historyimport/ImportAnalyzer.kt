package app.renlevo.android.model.historyimport

/**
 * Turns what was read from the picked export into an [ImportResult]: either
 * the bundle to import, or the problem to explain to the user.
 *
 * A YouTube Music export that skipped nothing but ignored some entries is
 * reported as an HTML history, and an empty bundle as nothing to import.
 */
object ImportAnalyzer {
  sealed interface ImportResult {
    data class Read(val bundle: ImportBundle) : ImportResult
    data class Failed(val problem: ExportError) : ImportResult
  }

  /**
   * Every source other than YouTube Music is treated as expecting a zip.
   */
  fun problemFor(source: ImportSource): ExportError =
    if (source == ImportSource.YOUTUBE_MUSIC) ExportError.NOT_A_TAKEOUT_EXPORT else ExportError.NOT_A_ZIP

  fun analyze(source: ImportSource, history: HistoryImportSource): ImportResult {
    // This runs before the empty check, so a YouTube Music export with ignored entries and none
    // skipped reports an HTML history, not nothing to import.
    if (source == ImportSource.YOUTUBE_MUSIC && history.skippedCount == 0 && history.ignoredNames.isNotEmpty()) {
      return ImportResult.Failed(ExportError.TAKEOUT_HISTORY_IS_HTML)
    }
    val bundle = history.bundle
    if (bundle.isEmpty) return ImportResult.Failed(ExportError.NOTHING_IN_EXPORT)
    return ImportResult.Read(bundle)
  }
}
