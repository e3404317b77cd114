/*
 * Stateless singleton that exposes enrichmentSourceLabel as a function value for
 * PreferredEnrichmentSource.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PreferredEnrichmentSource

/** A second function reference to [enrichmentSourceLabel]. */
object EnrichmentSourceLabelCopyRef : (PreferredEnrichmentSource) -> String {
    fun label(source: PreferredEnrichmentSource): String = enrichmentSourceLabel(source)

    /**
     * Calling the object runs label, giving identical text.
     */
    override fun invoke(source: PreferredEnrichmentSource): String = label(source)
}
