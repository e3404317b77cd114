/*
 * Adapts a controller into a no-argument function that simply calls its next().
 */
package app.renlevo.desktop.player

internal class NextRef(
    private val controller: PlayerController,
) : () -> Unit {
    override fun invoke() = controller.next()
}
