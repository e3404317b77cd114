/*
 * Orders imported plays by ascending playedAtMs; plays with equal timestamps compare as equal.
 */
package app.renlevo.android.model.historyimport

/** Chronological order (oldest first). */
internal class SongTimeComparator : Comparator<ImportedPlay> {
    override fun compare(a: ImportedPlay, b: ImportedPlay): Int = a.playedAtMs.compareTo(b.playedAtMs)
}
