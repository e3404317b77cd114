package app.renlevo.android.model

/** Sort column and direction for the song table. */
data class SongTableSort(val column: SongSortColumn, val ascending: Boolean) {
    fun sorted(list: List<Track>): List<Track> {
        val base = column.comparator()
        // sortedWith is stable, so tied tracks keep their input order in both directions.
        val cmp = if (ascending) base else base.reversed()
        return list.sortedWith(cmp)
    }

    companion object {
        /** Column direction: clicking same column flips it, new column starts ascending. */
        fun toggle(current: SongTableSort?, column: SongSortColumn): SongTableSort =
            if (current != null && current.column == column) current.copy(ascending = !current.ascending)
            else SongTableSort(column, true)

        /** Sorts [list] by [current], or returns it unchanged when there is no sort. */
        fun applySort(current: SongTableSort?, list: List<Track>): List<Track> =
            current?.sorted(list) ?: list
    }
}
