/*
 * Exposes showing the next set of shuffle mix choices as a callback.
 */
package app.renlevo.desktop

internal class ShowShuffleMixRef(private val receiver: AppController) : () -> Unit {
    override fun invoke() = receiver.showNextShuffleMixChoices()
}
