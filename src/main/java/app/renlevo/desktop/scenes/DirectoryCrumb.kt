package app.renlevo.desktop.scenes

/** One step of the folder browser's breadcrumb: the level's id on the server and its name. */
data class DirectoryCrumb(val id: String, val name: String)
