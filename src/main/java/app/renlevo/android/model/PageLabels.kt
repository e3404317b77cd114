/*
 * Builds fixed English label strings from counts by plain string interpolation.
 */
package app.renlevo.android.model

/** Pagination and findings labels. */
object PageLabels {
    fun page(page: Int, pages: Int): String = "Page $page of $pages"
    fun findings(count: Int): String = "$count things worth finding now"
}
