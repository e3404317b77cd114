/*
 * Adapts a controller into a no-argument function that returns its current crossfade tick, which
 * may be null.
 */
package app.renlevo.desktop.player

internal class CrossfadeTickRef(
    private val controller: PlayerController,
) : () -> DesktopCrossfade.Tick? {
    override fun invoke(): DesktopCrossfade.Tick? = controller.crossfadeTick()
}
