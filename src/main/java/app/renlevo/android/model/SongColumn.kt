package app.renlevo.android.model

/** The columns of the desktop songs table, with their header [label] and relative [columnWidth]. */
enum class SongColumn(val label: String, val columnWidth: Float) {
    TITLE("Title", 280f),
    ARTIST("Artist", 200f),
    ALBUM("Album", 220f),
    DURATION("Time", 70f),
}
