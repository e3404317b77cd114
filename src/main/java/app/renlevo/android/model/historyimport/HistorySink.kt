package app.renlevo.android.model.historyimport

/** Receives what one history file holds. */
interface HistorySink {
    fun accept(bundle: ImportBundle)
}
