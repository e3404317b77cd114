/*
 * Binds one extra to a callback as a no-argument action that calls the callback with that extra.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.QuickPlayExtra

internal class ExtraClickAction(
    private val onSelect: (QuickPlayExtra) -> Unit,
    private val extra: QuickPlayExtra,
) : () -> Unit {
    override fun invoke() { onSelect(extra) }
}
