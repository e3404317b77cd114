package app.renlevo.android.model

data class DownloadMovePlan(
    val items: List<Item>,
    val missingAtSource: List<String>,
) {
    /** How a source file is handled, based on what already exists at the target. */
    enum class ItemAction { COPY, ADOPT_EXISTING, REPLACE_DIFFERENT }

    data class Item(
        val name: String,
        val size: Long,
        val action: ItemAction,
    )

    val totalSize: Long get() = items.sumOf { it.size }

    companion object {
        /** Hidden part-file name for [name]. */
        fun partFileName(name: String): String = ".$name.renlevo-part"

        /**
         * Unknown, zero or negative sizes never match, so an empty file is never taken as
         * verified.
         */
        fun sizesMatch(expected: Long?, actual: Long?): Boolean =
            expected != null && actual != null && expected > 0 && expected == actual

        /**
         * Classify source entries against the source and target sizes. Names must be
         * unique (first occurrence wins), and names that could escape the target
         * directory are skipped outright.
         */
        fun plan(
            sourceEntries: List<String>,
            sourceSizes: Map<String, Long>,
            targetSizes: Map<String, Long>,
        ): DownloadMovePlan {
            val seen = HashSet<String>()
            val items = mutableListOf<Item>()
            val missing = mutableListOf<String>()
            for (name in sourceEntries) {
                // Names with separators or dot segments could resolve outside the target
                // directory, so they are dropped without being listed as missing.
                if (name.isEmpty() ||
                    name.contains('/') || name.contains('\\') ||
                    name == "." || name == ".."
                ) continue
                // Only the first occurrence of a name is planned.
                if (!seen.add(name)) continue
                val srcSize = sourceSizes[name]
                // An entry without a source size is reported in missingAtSource instead of being
                // planned.
                if (srcSize == null) {
                    missing += name
                    continue
                }
                val dstSize = targetSizes[name]
                val action = when {
                    dstSize == null -> ItemAction.COPY
                    // Only sizes are compared here, and unlike sizesMatch, two zero sizes also
                    // adopt.
                    dstSize == srcSize -> ItemAction.ADOPT_EXISTING
                    else -> ItemAction.REPLACE_DIFFERENT
                }
                items += Item(name, srcSize, action)
            }
            return DownloadMovePlan(items, missing)
        }
    }
}
