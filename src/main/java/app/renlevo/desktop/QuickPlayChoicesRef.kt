/*
 * Suspends while AppController supplies the quick-play extras available for the given kind.
 */
package app.renlevo.desktop

import app.renlevo.android.model.QuickPlayExtra

class QuickPlayChoicesRef(private val receiver: AppController) {
    suspend fun invokeChoices(kind: QuickPlayExtra.Kind): List<QuickPlayExtra> =
        receiver.quickPlayChoices(kind)
}
