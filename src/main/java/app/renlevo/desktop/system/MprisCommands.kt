package app.renlevo.desktop.system

/**
 * Commands an **external desktop controller** (a desktop widget, a media-key daemon, a shell script) asks the
 * player to perform over D-Bus.
 */
interface MprisCommands {
    /**
     * The dispatcher calls the transport callbacks only after its capability checks pass. For
     * example, onNext arrives only while hasNext is true.
     */
    fun onPlay()
    fun onPause()
    fun onPlayPause()
    fun onStop()
    fun onNext()
    /**
     * These callbacks run inside the dispatcher's guard. A throw is logged and dropped and never
     * reaches the caller on the bus.
     */
    fun onPrevious()
    /** Seek by signed [offsetMs] relative to the current position. */
    fun onSeek(offsetMs: Long)
    /** Seek to absolute [positionMs] on [trackId]. */
    fun onSetPosition(trackId: String, positionMs: Long)
    /** Set the player volume. */
    fun onSetVolume(volume: Double)

    // Optional hooks with no-op defaults so implementations needn't provide them.

    /** `Raise` root method — presents the player window. */
    fun onRaise() {}

    /** `Quit` root method — shuts the player down. Called only when the
     * identity advertises [MprisIdentity.canQuit]. */
    fun onQuit() {}

    /** Writable `LoopStatus` property. */
    fun onSetLoop(mode: MprisLoopMode) {}

    /** Writable `Shuffle` property. */
    fun onSetShuffle(shuffle: Boolean) {}

    /** `OpenUri` player method — the `uri` is a URI the player should open. */
    fun onOpenUri(uri: String) {}
}
