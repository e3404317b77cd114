package app.renlevo.android.model

/** The songs table's sort: one [column], ascending or not. */
data class SongSort(val column: SongColumn, val ascending: Boolean = true) {
    companion object {
        /** [songs] in [sort]'s order (case-insensitive for text, missing values last); unchanged when [sort] is null. */
        fun sorted(sort: SongSort?, songs: List<Track>): List<Track> {
            if (sort == null) return songs
            val comparator: Comparator<Track> = when (sort.column) {
                SongColumn.TITLE -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.title }
                SongColumn.ARTIST -> compareBy(nullsLast(String.CASE_INSENSITIVE_ORDER)) { it.artist }
                SongColumn.ALBUM -> compareBy(nullsLast(String.CASE_INSENSITIVE_ORDER)) { it.album }
                SongColumn.DURATION -> compareBy(nullsLast()) { it.duration }
            }
            return songs.sortedWith(if (sort.ascending) comparator else comparator.reversed())
        }

        /** The sort after a click on [column]'s header: the same column turns around, another starts ascending. */
        fun copyWith(sort: SongSort?, column: SongColumn): SongSort =
            if (sort?.column == column) sort.copy(ascending = !sort.ascending) else SongSort(column)
    }
}
