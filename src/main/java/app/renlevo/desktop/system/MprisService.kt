package app.renlevo.desktop.system

/** Publishes RenleVo to the desktop shell over MPRIS. */
interface MprisService : AutoCloseable {
    val status: MprisStatus

    /** Pushes the latest player state. */
    fun update(state: MprisPlayerState)

    /** Emits a standard `Seeked` signal at [positionMs]. */
    fun notifySeeked(positionMs: Long)

    /**
     * Redeclared without a throws clause, so Java callers need not catch Exception.
     */
    override fun close()
}
