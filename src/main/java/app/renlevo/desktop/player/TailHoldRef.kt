package app.renlevo.desktop.player

/**
 * Passes the given reason string straight to controller.holdTailSource.
 */
internal class TailHoldRef(
    private val controller: PlayerController,
) : (String) -> Unit {
    override fun invoke(reason: String) = controller.holdTailSource(reason)
}
