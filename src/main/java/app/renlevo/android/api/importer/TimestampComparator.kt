package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.ImportedPlay

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders imported plays by their play time, oldest first.
 */
object importedPlayTimeComparator : Comparator<ImportedPlay> {
    /**
     * Equal play times return 0, so a stable sort keeps those plays in input order.
     */
    override fun compare(a: ImportedPlay, b: ImportedPlay): Int =
        compareValues(a.playedAtMs, b.playedAtMs)
}
