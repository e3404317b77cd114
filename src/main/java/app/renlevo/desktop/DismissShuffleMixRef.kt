/*
 * Exposes closing the shuffle mix choices as a no-argument callback.
 */
package app.renlevo.desktop

internal class DismissShuffleMixRef(private val receiver: AppController) : () -> Unit {
    override fun invoke() = receiver.dismissShuffleMixChoices()
}
