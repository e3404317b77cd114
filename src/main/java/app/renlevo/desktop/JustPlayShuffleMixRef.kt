/*
 * Exposes playing the shuffle mix directly as a no-argument callback.
 */
package app.renlevo.desktop

internal class JustPlayShuffleMixRef(private val receiver: AppController) : () -> Unit {
    override fun invoke() = receiver.justPlayShuffleMix()
}
