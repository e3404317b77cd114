package app.renlevo.android.model

/**
 * Returns [name] when it is non-blank and contained in the given ids,
 * otherwise null.
 */
object IdFilter {
    /**
     * Blank names give null without a lookup; membership uses exact, case-sensitive equality.
     */
    fun matchIfPresent(name: String?, presentIds: Collection<String>): String? =
        name?.takeIf { it.isNotBlank() }?.let { id -> id.takeIf { it in presentIds } }
}
