package app.renlevo.desktop.system

/** No-op [MprisService] used when the MPRIS bridge is unavailable. */
class DisabledMprisService(override val status: MprisStatus.Unavailable) : MprisService {
    /**
     * Every call is ignored; status always stays the Unavailable value given.
     */
    override fun update(state: MprisPlayerState) = Unit

    override fun notifySeeked(positionMs: Long) = Unit

    override fun close() = Unit
}
