package app.renlevo.android.api

import app.renlevo.android.model.QuickPlayExtra

/** Orders extras by `name` only, using the given string
 *  [comparator]. */
internal class ExtraNameComparator(
    private val comparator: Comparator<String>,
) : Comparator<QuickPlayExtra> {
    /**
     * Extras with equal names compare as 0, whatever their kind or id.
     */
    override fun compare(a: QuickPlayExtra, b: QuickPlayExtra): Int =
        comparator.compare(a.name, b.name)
}
