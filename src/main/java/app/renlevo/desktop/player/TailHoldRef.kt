package app.renlevo.desktop.player

/**
 * Passes the given source straight to controller.holdTailSource (null releases it).
 */
internal class TailHoldRef(
    private val controller: PlayerController,
) : (String?) -> Unit {
    override fun invoke(reason: String?) = controller.holdTailSource(reason)
}
