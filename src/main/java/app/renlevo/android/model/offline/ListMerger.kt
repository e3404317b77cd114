package app.renlevo.android.model.offline

/** Appends to [first] the items of [second] whose derived key is not among [first]'s keys; order preserved. */
object ListMerger {
    fun <T> unionBy(first: List<T>, second: List<T>, keyOf: (T) -> String): List<T> {
        // Duplicates within first, or within second, are kept. Only items of second whose key
        // occurs in first are dropped.
        val seen = first.mapTo(HashSet(), keyOf)
        return first + second.filterNot { keyOf(it) in seen }
    }
}
