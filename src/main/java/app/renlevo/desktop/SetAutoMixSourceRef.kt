/*
 * An (PreferredEnrichmentSource) -> Unit callback that forwards each chosen source to the view
 * model's setAutoMixSource.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PreferredEnrichmentSource

internal class SetAutoMixSourceRef(private val viewModel: DesktopViewModel) : (PreferredEnrichmentSource) -> Unit {
    override fun invoke(source: PreferredEnrichmentSource) {
        viewModel.setAutoMixSource(source)
    }
}
