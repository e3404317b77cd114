package app.renlevo.android.model

/** One record label and the number of distinct albums in the library carrying it. */
data class RecordLabelEntry(
    val name: String,
    val albumCount: Int
)
