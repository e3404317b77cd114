package app.renlevo.android.model.historyimport

/**
 * One history import: [run] hands its reader a [Scope], which gathers the bundles of every file
 * read, and returns them as one bundle with the plays in time order.
 */
class HistoryImportSession {
    class Scope : HistorySink {
        private val bundles = ArrayList<ImportBundle>()

        override fun accept(bundle: ImportBundle) {
            bundles += bundle
        }

        val bundle: ImportBundle get() = ImportBundle(
            plays = bundles.flatMap { it.plays }.sortedWith(SongTimeComparator()),
            skippedNotMusic = bundles.sumOf { it.skippedNotMusic },
            skippedPlainYouTube = bundles.sumOf { it.skippedPlainYouTube },
        )
    }

    suspend fun run(reader: suspend (Scope) -> Unit): ImportBundle {
        val scope = Scope()
        reader(scope)
        return scope.bundle
    }
}
