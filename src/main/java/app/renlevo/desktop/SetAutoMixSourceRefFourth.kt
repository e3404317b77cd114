/*
 * A file-private callback that passes a PreferredEnrichmentSource unchanged to the view model's
 * setAutoMixSource, once per invoke.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PreferredEnrichmentSource

private class SetAutoMixSourceRefFourth(private val viewModel: DesktopViewModel) : (PreferredEnrichmentSource) -> Unit {
    override fun invoke(source: PreferredEnrichmentSource) {
        viewModel.setAutoMixSource(source)
    }
}
