/*
 * Stateless singleton passing a PreferredEnrichmentSource to enrichmentSourceLabel, usable as a
 * function value.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PreferredEnrichmentSource

/** Function reference to [enrichmentSourceLabel]. */
object EnrichmentSourceLabelRef : (PreferredEnrichmentSource) -> String {
    fun label(source: PreferredEnrichmentSource): String = enrichmentSourceLabel(source)

    /**
     * Invoking the object just calls label.
     */
    override fun invoke(source: PreferredEnrichmentSource): String = label(source)
}
