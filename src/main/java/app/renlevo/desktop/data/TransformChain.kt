/*
 * Applies queued DesktopSettings transforms to registry.store in a single update when execute is
 * called.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.SuspendAction

class TransformChain(
    private val transforms: ArrayList<(DesktopSettings) -> DesktopSettings>,
    private val registry: ChoiceRegistry,
) : SuspendAction {
    override suspend fun execute() {
        // Copies the list before reversing it, so the last added transform runs first; for [a, b]
        // the result is a(b(settings)).
        val list = transforms.toList().asReversed()
        registry.store.update { applyAll(list, it) }
    }

    private fun applyAll(
        list: List<(DesktopSettings) -> DesktopSettings>,
        settings: DesktopSettings,
    ): DesktopSettings {
        var current = settings
        for (function in list) {
            current = function(current)
        }
        return current
    }
}
