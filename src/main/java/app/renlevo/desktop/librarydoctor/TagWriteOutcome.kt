package app.renlevo.desktop.librarydoctor

/**
 * Result of a tag write. [fieldsWritten] holds the values written,
 * [sizeBefore]/[sizeAfter] the sizes before and after the write, and
 * [fieldsCleared] the fields that were cleared.
 */
data class TagWriteOutcome(
    val fieldsWritten: Map<TagField, String>,
    val sizeBefore: Long,
    val sizeAfter: Long,
    val fieldsCleared: Set<TagField> = emptySet(),
) {
    companion object {
        /**
         * empty() always returns this one instance, with no fields written and both sizes zero.
         */
        private val EMPTY = TagWriteOutcome(emptyMap(), 0L, 0L)
        fun empty(): TagWriteOutcome = EMPTY
    }
}
