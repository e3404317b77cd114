/*
 * Supplies a ListenBrainz instance by passing the stored argument through normalizeOrDefault on
 * every invocation.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ListenBrainzInstance

private class ListenBrainzInstanceSupplier(private val argument: String) : () -> ListenBrainzInstance {
    override fun invoke(): ListenBrainzInstance = ListenBrainzInstance.normalizeOrDefault(argument)
}
