package app.renlevo.android.model

/** One row of the genre breakdown chart. */
data class GenreBarRow(val name: String?, val songs: Int, val fraction: Double)
