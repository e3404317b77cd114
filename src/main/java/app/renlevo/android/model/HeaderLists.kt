package app.renlevo.android.model

/** Merging HTTP header name/value pairs into a list of header rows. */
object HeaderLists {
    /**
     * [current] with each of [headers] applied: a row whose name matches (trimmed, case-insensitive)
     * takes the new value through [withValue]; a header no row names is appended through [create].
     */
    fun <T> filterMissingHeaders(
        headers: List<Pair<String, String>>,
        current: List<T>,
        keyOf: (T) -> String,
        withValue: (T, String) -> T,
        create: (String, String) -> T,
    ): List<T> {
        fun norm(name: String) = name.trim().lowercase()
        val incoming = headers.associate { (name, value) -> norm(name) to value }
        val updated = current.map { row -> incoming[norm(keyOf(row))]?.let { withValue(row, it) } ?: row }
        val present = current.map { norm(keyOf(it)) }.toSet()
        val added = headers.filter { (name, _) -> norm(name) !in present }.map { (name, value) -> create(name.trim(), value) }
        return updated + added
    }
}
