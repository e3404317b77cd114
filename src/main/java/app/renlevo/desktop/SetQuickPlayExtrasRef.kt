/*
 * Hands a list of quick-play extras straight to AppController to apply.
 */
package app.renlevo.desktop

import app.renlevo.android.model.QuickPlayExtra

class SetQuickPlayExtrasRef(private val receiver: AppController) {
    fun applyExtras(list: List<QuickPlayExtra>) {
        receiver.setQuickPlayExtras(list)
    }
}
