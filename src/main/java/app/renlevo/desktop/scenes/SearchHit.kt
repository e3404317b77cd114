package app.renlevo.desktop.scenes

/** One row of a search section: its key, its name and the line under it. */
data class SearchHit(val id: String, val name: String, val subtitle: String)
